/*
 * Gathers every setting of one ad request in mutable public fields. Collections and bundles are
 * created up front, so callers only add to them. Defaults mark unset values: -1 for gender and the
 * child-directed tag, null for the date, location and optional objects, and 60000 ms for the HTTP
 * timeout.
 */
package app.lifecycle;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.query.AdInfo;
import com.google.android.gms.ads.search.SearchAdRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The values of one ad request, as AdRequestBuilder copies them.
 */
public class vo {
    /** Birthday, or null. */
    public Date a;
    /** Content URL. */
    public String b;
    /** Neighboring content URLs. */
    public final List<String> c = new ArrayList<>();
    /** Gender, -1 when unknown. */
    public int d = -1;
    /** Keywords. */
    public final Set<String> e = new HashSet<>();
    /** Location, or null. */
    public Location f;
    /** Network extras, keyed by adapter class name. */
    public final Bundle g = new Bundle();
    /** Test device ids. */
    public final Set<String> h = new HashSet<>();
    /** Publisher provided id. */
    public String i;
    /** Request agent. */
    public String j;
    /** Search request, or null. */
    public SearchAdRequest k;
    /** Child-directed tag, -1 when unspecified. */
    public int l = -1;
    /** Custom targeting. */
    public final Bundle n = new Bundle();
    /** Category exclusions. */
    public final Set<String> o = new HashSet<>();
    /** Designed for families. */
    public boolean p;
    /** Ad info for a preloaded ad, or null. */
    public AdInfo q;
    /** Ad string. */
    public String r;
    /** HTTP timeout in milliseconds. */
    public int s = 60000;

    /**
     * Whether this device is one of the request's test devices, by its Android id.
     */
    public boolean b(Context context) {
        // The secure settings lookup may return null. The guard below then answers false without
        // consulting the test device set.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId != null && h.contains(deviceId);
    }
}
