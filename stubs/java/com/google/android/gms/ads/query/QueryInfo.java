// Stands in for Google Mobile Ads' QueryInfo (not served by a registry): zza() gives the query
// data whose c is the query string.
package com.google.android.gms.ads.query;

public class QueryInfo {
    private final QueryData data;

    public QueryInfo(String query) {
        data = new QueryData(query);
    }

    public QueryData zza() {
        return data;
    }

    public static class QueryData {
        public final String c;

        public QueryData(String c) {
            this.c = c;
        }
    }
}
