/*
 * As soon as a full-screen ad is shown, clears the host activity's interstitialAd and starts
 * loading the next one, before this one is dismissed. Dismiss and failure events do nothing.
 */
package com.bravofen.beatstation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialShowCallback extends FullScreenContentCallback
{
    public final MainActivity.AdShowListener owner;

    public InterstitialShowCallback(MainActivity.AdShowListener owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void onAdDismissedFullScreenContent()
    {

    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError)
    {

    }

    @Override
    public void onAdShowedFullScreenContent()
    {
        owner.host.interstitialAd = null;
        owner.host.loadInterstitialAd();
    }
}
