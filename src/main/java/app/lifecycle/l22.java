/*
 * Pairs a key type string with its serialized format bytes. Both fields are final, so a template
 * never changes after construction.
 */
package app.lifecycle;

/**
 * A key template: w() is the key type, x() the serialized key format.
 */
public final class l22 {
    public final String typeUrl;
    public final v42 value;

    public l22(String typeUrl, v42 value) {
        this.typeUrl = typeUrl;
        this.value = value;
    }

    public String w() {
        return typeUrl;
    }

    public v42 x() {
        return value;
    }
}
