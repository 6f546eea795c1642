// Stands in for Google Mobile Ads' AdManagerInterstitialAd (not served by a registry). There is
// no ad service: load finds no ad (no fill, code 3) unless a test has put one in nextAd, which
// the next load hands over. show reports shown, then dismissed.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerInterstitialAd {
    /** The ad the next load gets; it is taken by that load. */
    public static AdManagerInterstitialAd nextAd;

    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
            AdManagerInterstitialAdLoadCallback callback) {
        // The callback runs before load returns. The SDK calls it later, after its network
        // request, and shown and dismissed never wait for a user.
        AdManagerInterstitialAd ad = nextAd;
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

    public void show(Activity activity) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
