// Stands in for Google Mobile Ads' RewardItem (not served by a registry).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    /** One unit of no particular type, the reward the stand-in ads give. */
    RewardItem DEFAULT_REWARD = new RewardItem() {
        @Override
        public int getAmount() {
            return 1;
        }

        @Override
        public String getType() {
            return "";
        }
    };

    int getAmount();

    String getType();
}
