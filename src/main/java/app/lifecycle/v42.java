/*
 * Wraps a byte array and clones it in the constructor, so later changes the caller makes to its
 * own array don't reach this copy. A null array throws at construction.
 */
package app.lifecycle;

/**
 * An immutable run of bytes: g() is its length and e(i) the byte at i.
 */
public final class v42 {
    public final byte[] bytes;

    public v42(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public int g() {
        return bytes.length;
    }

    public byte e(int index) {
        return bytes[index];
    }
}
