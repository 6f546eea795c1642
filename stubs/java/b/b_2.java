// Stands in for an obfuscated helper of the crypto library app.core.CryptoUtils was cut from (not
// served as such): c gives the number of a hash type enum value, which is the value minus 2.
package b;

public final class b_2 {
    private b_2() {
    }

    public static int c(int value) {
        if (value == 1) {
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }
        return value - 2;
    }
}
