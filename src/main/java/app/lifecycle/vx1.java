/*
 * Keeps two process-wide concurrent maps keyed by key type string, along with a logger. h looks up
 * the registered entry for a type and throws a GeneralSecurityException naming that type when none
 * exists, so callers get either an entry or an exception, never null.
 */
package app.lifecycle;

import java.security.GeneralSecurityException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

/**
 * The key manager registry: c maps a key type to its manager, d says whether new keys may be
 * made for that type.
 */
public final class vx1 {
    public static final Logger a = Logger.getLogger(vx1.class.getName());

    public static final ConcurrentMap<String, Entry> c = new ConcurrentHashMap<>();

    public static final ConcurrentMap<String, Boolean> d = new ConcurrentHashMap<>();

    public static synchronized Entry h(String typeUrl) throws GeneralSecurityException {
        Entry entry = c.get(typeUrl);
        if (entry == null) {
            throw new GeneralSecurityException("No key manager found for key type " + typeUrl);
        }
        return entry;
    }

    public interface Entry {
        dz zzb();
    }
}
