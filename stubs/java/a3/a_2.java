// Stands in for an obfuscated helper of the crypto library app.core.CryptoUtils was cut from (not
// served as such): f gives the elliptic curve for a curve number and throws for an unknown one.
package a3;

import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;

public final class a_2 {
    private a_2() {
    }

    /** 1 is NIST P-256, 2 is P-384, 3 is P-521. */
    public static ECGenParameterSpec f(int curve) throws GeneralSecurityException {
        switch (curve) {
            case 1:
                return new ECGenParameterSpec("secp256r1");
            case 2:
                return new ECGenParameterSpec("secp384r1");
            case 3:
                return new ECGenParameterSpec("secp521r1");
            default:
                throw new GeneralSecurityException("unknown curve type: " + curve);
        }
    }
}
