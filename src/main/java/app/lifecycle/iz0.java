/*
 * Holds one int, fixed at construction and readable through field a.
 */
package app.lifecycle;

/**
 * Keeps the variant number its shared instance was built with.
 */
public class iz0 {
    public final int a;

    public iz0(int a) {
        this.a = a;
    }
}
