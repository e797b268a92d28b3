package de.garvatia.dranovia.clientmodul.core.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hilfsmethoden für SHA-Hashwerte.
 */
public final class ShaUtils {

    private ShaUtils() {
    }

    /**
     * Returns the 32-byte SHA-256 digest of the data.
     */
    public static byte[] createSha256Hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
