// Stands in for Google Mobile Ads' OnInitializationCompleteListener (not served by a registry).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
