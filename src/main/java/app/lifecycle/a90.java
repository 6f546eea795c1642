/*
 * Lists fully qualified class names as constants, one for each way of starting an ad: loader,
 * banner view, interstitial, ad manager interstitial, rewarded and rewarded interstitial. An
 * instance carries no state and is held by jm.a.
 */
package app.lifecycle;

/**
 * The ad classes whose loadAd starts a request, by name.
 */
public final class a90 {
    public static final String c = "com.google.android.gms.ads.AdLoader";
    public static final String d = "com.google.android.gms.ads.BaseAdView";
    public static final String e = "com.google.android.gms.ads.interstitial.InterstitialAd";
    public static final String f = "com.google.android.gms.ads.rewarded.RewardedAd";
    public static final String g = "com.google.android.gms.ads.admanager.AdManagerInterstitialAd";
    public static final String h = "com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd";
}
