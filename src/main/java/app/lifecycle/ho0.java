/*
 * A one-method callback interface with no arguments and no result.
 */
package app.lifecycle;

/**
 * What AdRequestBuilder's zza(Object) is handed; it is told through zzm().
 */
public interface ho0 {
    void zzm();
}
