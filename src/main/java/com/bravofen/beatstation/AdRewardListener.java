/*
 * Runs the given confirm callback when the user earns an ad reward. The reward item is not read,
 * and with a null callback nothing happens.
 */
package com.bravofen.beatstation;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class AdRewardListener implements OnUserEarnedRewardListener
{
    public final MainActivity.ConfirmListener listener;

    public AdRewardListener(MainActivity host, MainActivity.ConfirmListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem)
    {
        if (listener != null)
            listener.onConfirm();
    }
}
