package de.garvatia.dranovia.clientmodul.core.crypto;

/***
 * Encrypted data with it's hash value. Password is not included
 */
public class AuthenticatedCipherText {

    /**
     * The array is kept as passed, not copied; getCipherData returns this same instance.
     */
    private final byte[] cipherData;
    private final String encryptionKey;
    /**
     * Not set by the constructor; stays null until setSha256Hex is called, and it is the only
     * mutable field.
     */
    private String sha256Hex;

    /**
     * @param cipherData The encrypted data, must not be null
     * @param encryptionKey The encryption key, must not be null
     */
    public AuthenticatedCipherText(byte[] cipherData, String encryptionKey) {
        if (cipherData == null) {
            throw new IllegalArgumentException("The cipher text must not be null");
        }
        this.cipherData = cipherData;

        if (encryptionKey == null) {
            throw new IllegalArgumentException("The secretKey must not be null");
        }
        this.encryptionKey = encryptionKey;
    }

    /**
     * @return The encrypted data
     */
    public byte[] getCipherData() {
        return cipherData;
    }

    /**
     * @return The encryption key.
     */
    public String getEncryptionKey() {
        return encryptionKey;
    }

    public String getSha256Hex() {
        return sha256Hex;
    }

    public void setSha256Hex(String sha256Hex) {
        this.sha256Hex = sha256Hex;
    }
}
