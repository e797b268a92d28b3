/*
 * Unchecked exception whose German message rejects RSA certificates of the given key size.
 */
package de.garvatia.dranovia.clientmodul.util.be.common;

public class InvalidKeySizeException extends RuntimeException {
    public InvalidKeySizeException(int keysize) {
        super("RSA-" + keysize + " Zertifikate werden nicht unterstützt.");
    }
}
