/*
 * Carries one int chosen at construction, exposed as the final field a.
 */
package app.lifecycle;

/**
 * Keeps the variant number its shared instance was built with.
 */
public class xs0 {
    public final int a;

    public xs0(int a) {
        this.a = a;
    }
}
