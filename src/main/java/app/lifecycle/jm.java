/*
 * Eagerly builds the one shared instance f, which owns a single a90.
 */
package app.lifecycle;

/**
 * Holds the shared helpers of the ad client; a names the ad loading classes.
 */
public final class jm {
    public static final jm f = new jm();

    public final a90 a = new a90();
}
