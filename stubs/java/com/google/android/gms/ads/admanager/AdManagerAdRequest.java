// Stands in for Google Mobile Ads' AdManagerAdRequest (not served by a registry); the project
// builds it with no settings.
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest {
    private AdManagerAdRequest() {
    }

    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
