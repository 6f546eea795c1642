// Stands in for Google Mobile Ads' SearchAdRequest (not served by a registry); the project only
// passes it on.
package com.google.android.gms.ads.search;

public class SearchAdRequest {
}
