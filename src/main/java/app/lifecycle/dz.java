/*
 * Declares a single key-making call that may fail with a security exception.
 */
package app.lifecycle;

import java.security.GeneralSecurityException;

/**
 * A key manager: b makes a new key from the serialized key format.
 */
public interface dz {
    Object b(v42 keyFormat) throws GeneralSecurityException;
}
