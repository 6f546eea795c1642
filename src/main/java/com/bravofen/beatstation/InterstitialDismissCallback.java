/*
 * When a full-screen ad is dismissed, clears the host activity's rewardedAd and asks it to load
 * another one. Show failures and show events do nothing here.
 */
package com.bravofen.beatstation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialDismissCallback extends FullScreenContentCallback
{
    public final MainActivity.AdDismissListener owner;

    public InterstitialDismissCallback(MainActivity.AdDismissListener owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void onAdDismissedFullScreenContent()
    {
        owner.host.rewardedAd = null;
        owner.host.loadRewardedAd();
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError)
    {

    }

    @Override
    public void onAdShowedFullScreenContent()
    {

    }
}
