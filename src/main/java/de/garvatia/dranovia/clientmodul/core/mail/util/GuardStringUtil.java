package de.garvatia.dranovia.clientmodul.core.mail.util;

import org.identityconnectors.common.security.GuardedString;

/**
 * Utility-Klasse für die Behandlung von "geschützten" Strings im Speicher.
 * <p>
 * {@link GuardedString} repräsentiert Strings, die nicht als Klartext im Speicher
 * verbleiben sollen.
 */
public class GuardStringUtil {

    /**
     * Wandelt einen normalen String in einen {@link GuardedString} um,
     * um sensible Daten sicherer im Speicher zu halten.
     *
     * @param value der Klartext-String
     * @return {@link GuardedString} oder {@code null} wenn {@code value == null}
     */
    public static GuardedString guardString(String value) {
        if (value == null) return null;
        GuardedString guardedString = new GuardedString(value.toCharArray());
        // Read-only so that holders of the returned value cannot alter it.
        guardedString.makeReadOnly();
        return guardedString;
    }

    /**
     * Entschlüsselt einen {@link GuardedString} wieder in einen normalen String.
     *
     * <p>Achtung: Das Ergebnis enthält sensible Daten im Klartext!
     * Verwende diese Methode nur, wenn der Wert tatsächlich benötigt wird.</p>
     *
     * @param guarded der geschützte String
     * @return der Klartext-String oder {@code null} wenn {@code guarded == null}
     */
    public static String accessGuard(GuardedString guarded) {
        if (guarded == null) return null;
        StringBuilder clearPwd = new StringBuilder();
        // The decrypted characters are passed to the accessor and copied into a plain String,
        // which stays in memory outside the guard.
        guarded.access(clearPwd::append);
        return clearPwd.toString();
    }

    /**
     * Liest den {@link GuardedString} aus und löscht ihn anschließend aus dem Speicher.
     *
     * <p>Nach dem Aufruf ist kein weiterer Zugriff möglich.</p>
     *
     * @param guarded der zu lesende und zu löschende geschützte String
     * @return der Klartext-String oder {@code null} wenn {@code guarded == null}
     */
    public static String accessAndDisposeGuard(GuardedString guarded) {
        try {
            return accessGuard(guarded);
        } finally {
            disposeGuard(guarded);
        }
    }

    /**
     * Löscht den {@link GuardedString} aus dem Speicher.
     *
     * @param guarded der zu löschende geschützte String
     */
    public static void disposeGuard(GuardedString guarded) {
        // A null argument is a no-op, which keeps the finally block above free of exceptions for
        // null input.
        if (guarded != null) guarded.dispose();
    }

}
