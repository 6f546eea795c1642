// Stands in for Google Mobile Ads' internal ad-info parcel (not served by a registry): the ad
// string and the query string of a preloaded ad.
package com.google.android.gms.internal.ads;

public class zzbcx {
    public final String adString;
    public final String queryInfo;

    public zzbcx(String adString, String queryInfo) {
        this.adString = adString;
        this.queryInfo = queryInfo;
    }
}
