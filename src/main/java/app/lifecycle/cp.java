/*
 * Keeps one lazily built instance for the whole process. Because a() is synchronized, concurrent
 * first calls still create only one, and g starts as a default configuration.
 */
package app.lifecycle;

import com.google.android.gms.ads.RequestConfiguration;

/**
 * Process-wide ad settings; g is the request configuration every request starts from.
 */
public final class cp {
    public static cp instance;

    public RequestConfiguration g = new RequestConfiguration.Builder().build();

    public static synchronized cp a() {
        if (instance == null) {
            instance = new cp();
        }
        return instance;
    }
}
