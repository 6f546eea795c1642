// Stands in for Google Mobile Ads' internal ad-request parcel (not served by a registry): it
// keeps the values app.core.AdRequestBuilder copies into it.
package com.google.android.gms.internal.ads;

import android.location.Location;
import android.os.Bundle;

import java.util.List;

public class zzbdg {
    public final int versionCode;
    public final long birthday;
    public final Bundle extras;
    public final int gender;
    public final List<String> keywords;
    public final boolean isTestDevice;
    public final int tagForChildDirectedTreatment;
    public final boolean manualImpressionsEnabled;
    public final String publisherProvidedId;
    public final zzbio searchAdRequest;
    public final Location location;
    public final String contentUrl;
    public final Bundle networkExtras;
    public final Bundle customTargeting;
    public final List<String> categoryExclusions;
    public final String requestAgent;
    public final String requestPackage;
    public final boolean isDesignedForFamilies;
    public final zzbcx adInfo;
    public final int tagForUnderAgeOfConsent;
    public final String maxAdContentRating;
    public final List<String> neighboringContentUrls;
    public final int httpTimeoutMillis;
    public final String adString;

    public zzbdg(int versionCode, long birthday, Bundle extras, int gender, List<String> keywords,
            boolean isTestDevice, int tagForChildDirectedTreatment, boolean manualImpressionsEnabled,
            String publisherProvidedId, zzbio searchAdRequest, Location location, String contentUrl,
            Bundle networkExtras, Bundle customTargeting, List<String> categoryExclusions,
            String requestAgent, String requestPackage, boolean isDesignedForFamilies, zzbcx adInfo,
            int tagForUnderAgeOfConsent, String maxAdContentRating, List<String> neighboringContentUrls,
            int httpTimeoutMillis, String adString) {
        this.versionCode = versionCode;
        this.birthday = birthday;
        this.extras = extras;
        this.gender = gender;
        this.keywords = keywords;
        this.isTestDevice = isTestDevice;
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
        this.manualImpressionsEnabled = manualImpressionsEnabled;
        this.publisherProvidedId = publisherProvidedId;
        this.searchAdRequest = searchAdRequest;
        this.location = location;
        this.contentUrl = contentUrl;
        this.networkExtras = networkExtras;
        this.customTargeting = customTargeting;
        this.categoryExclusions = categoryExclusions;
        this.requestAgent = requestAgent;
        this.requestPackage = requestPackage;
        this.isDesignedForFamilies = isDesignedForFamilies;
        this.adInfo = adInfo;
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
        this.maxAdContentRating = maxAdContentRating;
        this.neighboringContentUrls = neighboringContentUrls;
        this.httpTimeoutMillis = httpTimeoutMillis;
        this.adString = adString;
    }
}
