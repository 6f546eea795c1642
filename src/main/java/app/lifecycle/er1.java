/*
 * A single no-argument callback that returns an untyped Object to its caller.
 */
package app.lifecycle;

/**
 * Supplies a value.
 */
public interface er1 {
    Object zza_2();
}
