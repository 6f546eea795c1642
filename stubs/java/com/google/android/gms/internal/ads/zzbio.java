// Stands in for Google Mobile Ads' internal search-request parcel (not served by a registry).
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.search.SearchAdRequest;

public class zzbio {
    public final SearchAdRequest searchAdRequest;

    public zzbio(SearchAdRequest searchAdRequest) {
        this.searchAdRequest = searchAdRequest;
    }
}
