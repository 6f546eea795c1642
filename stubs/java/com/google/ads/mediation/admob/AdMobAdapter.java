// Stands in for Google Mobile Ads' AdMobAdapter (not served by a registry); the project only
// uses its class name as the key of its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
