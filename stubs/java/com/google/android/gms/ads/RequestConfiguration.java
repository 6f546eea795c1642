// Stands in for Google Mobile Ads' RequestConfiguration (not served by a registry): the global
// request settings, all unspecified.
package com.google.android.gms.ads;

public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
    public static final String MAX_AD_CONTENT_RATING_UNSPECIFIED = "";

    private final int tagForChildDirectedTreatment;
    private final int tagForUnderAgeOfConsent;
    private final String maxAdContentRating;

    private RequestConfiguration(int tagForChildDirectedTreatment, int tagForUnderAgeOfConsent,
            String maxAdContentRating) {
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
        this.maxAdContentRating = maxAdContentRating;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public int getTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public static class Builder {
        /**
         * This Builder has no setters, so every request configuration is unspecified, unlike the
         * SDK's Builder, which sets these tags and the rating.
         */
        public RequestConfiguration build() {
            return new RequestConfiguration(TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED,
                    TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED, MAX_AD_CONTENT_RATING_UNSPECIFIED);
        }
    }
}
