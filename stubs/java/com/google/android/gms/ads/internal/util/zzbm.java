// Stands in for an internal type of Google Mobile Ads (not served by a registry) that
// app.core.AdRequestBuilder implements; the project calls none of its members.
package com.google.android.gms.ads.internal.util;

public interface zzbm {
}
