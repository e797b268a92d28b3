/*
 * Restricts text to ISO-8859-1. It first spells out the German umlauts and ß as two-letter ASCII
 * sequences, then lets a charset round trip replace whatever still falls outside that charset.
 * Null passes through unchanged.
 */
package de.garvatia.dranovia.clientmodul.util.be.common;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class MailProtocolUtils {


    private static final String[][] UMLAUTE = new String[][] {
            {"Ä", "Ae"},
            {"Ü", "Ue"},
            {"Ö", "Oe"},
            {"ä", "ae"},
            {"ü", "ue"},
            {"ö", "oe"},
            {"ß", "ss"}
    };

    public static String replaceUmlauts(String text) {
        if(text == null) {
            return null;
        }

        String value = text;
        // Each table entry is applied to the whole string in turn. For example, "Größe" becomes
        // "Groeße" after the ö entry and "Groesse" after the ß entry.
        for (String[] umlaut : UMLAUTE) {
            // StringUtils.replaceAll treats the search text as a regular expression, but no table
            // entry contains a metacharacter, so each one matches literally.
            value = StringUtils.replaceAll(value, umlaut[0], umlaut[1]);
        }
        // Characters outside ISO-8859-1 become '?', and the bytes are decoded as ISO-8859-1
        // again.
        value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
        return value;
    }
}
