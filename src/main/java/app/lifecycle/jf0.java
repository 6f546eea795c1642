/*
 * Same shape as iz0: a single immutable int field named a.
 */
package app.lifecycle;

/**
 * Keeps the variant number its shared instance was built with.
 */
public class jf0 {
    public final int a;

    public jf0(int a) {
        this.a = a;
    }
}
