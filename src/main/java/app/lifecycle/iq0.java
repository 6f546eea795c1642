/*
 * Another one-method callback with no arguments and no result, named zze.
 */
package app.lifecycle;

/**
 * What DisplayScaler's zza(Object) is handed; it is told through zze().
 */
public interface iq0 {
    void zze();
}
