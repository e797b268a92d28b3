package de.garvatia.dranovia.clientmodul.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64-Kodierung: Standard-Alphabet für Zertifikate und Schlüssel, URL-sicheres Alphabet ohne
 * Padding für JWT-Teile.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * Line breaks in the input are skipped, so the body of a PEM block can be passed as it is.
     */
    public static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    public static String encodeToString(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Encodes the UTF-8 bytes of the text URL-safe and without padding, as JWT parts are written.
     */
    public static String urlEncodeToString(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes URL-safe Base64 with or without padding and reads the bytes as UTF-8.
     */
    public static String urlDecodeToString(String base64) {
        return new String(Base64.getUrlDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
