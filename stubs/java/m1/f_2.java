// Stands in for an obfuscated type of the billing code app.core.CryptoUtils was cut from (not
// served as such): CryptoUtils implements it and nothing calls a member of it.
package m1;

public interface f_2 {
}
