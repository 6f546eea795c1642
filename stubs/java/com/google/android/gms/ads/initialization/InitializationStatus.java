// Stands in for Google Mobile Ads' InitializationStatus (not served by a registry); the project
// reads none of it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
