/*
 * A single-method consumer of an untyped value that returns nothing.
 */
package app.lifecycle;

/**
 * Takes a value and acts on it.
 */
public interface oz {
    void zza(Object value);
}
