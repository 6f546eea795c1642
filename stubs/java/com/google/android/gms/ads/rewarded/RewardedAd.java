// Stands in for Google Mobile Ads' RewardedAd (not served by a registry). There is no ad
// service: load finds no ad (no fill, code 3) unless a test has put one in nextAd, which the
// next load hands over. show reports shown, the reward, then dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public class RewardedAd {
    /** The ad the next load gets; it is taken by that load. */
    public static RewardedAd nextAd;

    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
            RewardedAdLoadCallback callback) {
        // The callback runs before load returns. The SDK calls it later, and in show the SDK
        // grants the reward only after viewing.
        RewardedAd ad = nextAd;
        nextAd = null;
        if (ad != null) {
            callback.onAdLoaded(ad);
        } else {
            callback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        if (listener != null) {
            listener.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
