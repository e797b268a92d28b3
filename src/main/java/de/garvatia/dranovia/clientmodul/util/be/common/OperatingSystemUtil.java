/*
 * Reads os.name once, when the class loads, lower-cased with the root locale. The checks compare
 * prefixes, and a missing property gives an empty name, so both return false.
 */
package de.garvatia.dranovia.clientmodul.util.be.common;

import java.util.Locale;

/**
 * Erkennt das Betriebssystem anhand der System-Property "os.name".
 */
public class OperatingSystemUtil {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OperatingSystemUtil() {
        // private constructor
    }

    public static boolean isWindowsOperatingSystem() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOperatingSystem() {
        return OS_NAME.startsWith("mac");
    }
}
