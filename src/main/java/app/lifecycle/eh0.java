/*
 * Wraps one final int that is set in the constructor and never changed.
 */
package app.lifecycle;

/**
 * Keeps the variant number its shared instance was built with.
 */
public class eh0 {
    public final int a;

    public eh0(int a) {
        this.a = a;
    }
}
