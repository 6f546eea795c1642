// Stands in for Google Mobile Ads' MobileAds (not served by a registry). There is no ad service
// here: initialize reports completion at once, and the app-muted setting is only stored.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** The last value given to setAppMuted. */
    public static boolean appMuted;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // The listener runs before initialize returns, whereas the SDK calls it later, once
            // initialization ends.
            listener.onInitializationComplete(new InitializationStatus() {});
        }
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
