/*
 * Checked exception for a failed mail send that carries an integer return code beside its message
 * text and may carry a MIME message describing the error. The public string constants are
 * ready-made message texts that callers pass as the message argument. Nothing in this class picks
 * one of them by itself, and the return code is stored as given without any check.
 */
package de.garvatia.dranovia.clientmodul.core.mail.exception;

import jakarta.mail.internet.MimeMessage;

/**
 * Enthält einen Rückgabecode, den Fehlertext und optional eine Fehler-Mail.
 */
public class SendMessageException extends Exception {

    /**
     * Texts meant for the message argument; each is a fixed German sentence with no placeholder
     * for details such as an address or a size.
     */
    public static final String MISSING_HEADERS = "Erforderliche Mail-Header Fehlen";

    public static final String MAIL_INTEGRITY_CHECK_FAILED = "Nicht zulässiger Content in der zu sendenden Nachricht enthalten";
    public static final String MAIL_FROM_IS_MISSING = "MAIL FROM wurde nicht gesendet, KIM-Mail kann nicht verschlüsselt werden.";
    public static final String MAIL_FROM_IS_INVALID = "MAIL FROM enthält ungültigen Wert.";
    public static final String MISSING_SENDER = "Die Nachricht konnte nicht verarbeitet werden, da kein Absender gesetzt ist";
    public static final String MAIL_TOO_LARGE_FOR_RECEIVERS =
            "Mail kann nicht versendet werden, da sie zu groß ist und alle Empfänger nicht die nötige KIM-Version besitzen";
    public static final String SENDER_HAS_NOT_ENOUGH_SPACE_ON_KAS =
            "Die Nachrichtengröße übersteigt die verbleibende Speichergröße des Accounts";
    public static final String SMC_B_WAS_NOT_FOUND = "SMC-B wurde nicht gefunden";
    public static final String SMC_B_HBA_PIN_COULD_NOT_BE_VERIFIED = "SMC-B/HBA PIN konnte nicht verifiziert werden";
    public static final String NO_SMC_B_HBA_VERIFIABLE =
            "Keine SMC-B/HBA im gegebenen Kontext verifizierbar";
    public static final String MESSAGE_LENGTH_EXCEEDS_ADMINISTRATIVE_LIMIT =
            "Nachrichtengröße übersteigt das administrative Limit";
    public static final String RECIPIENTS_WITH_MULTIPLE_TELEMATIK_IDS =
            "Für mindestens einen Empfänger existieren mehrere Verschlüsselungszertifikate mit unterschiedlichen Telematik-IDs";
    public static final String KONNEKTOR_CONNECTION_NOT_POSSIBLE =
            "Mail konnte nicht versendet werden, es kann keine TLS-Verbindung zum Konnektor aufgebaut werden oder eine Operation am Konnektor ist auf einen Fehler gelaufen.";
    public static final String MAIL_ENCRYPTION_FAILED = "Die Nachricht konnte nicht verschlüsselt werden. Bitte aktivieren und prüfen Sie das Debug-Log für weitere Informationen";
    public static final String NO_VALID_FROM_HEADER = "From-Header enthielt nur ungültige Werte";

    /**
     * Set once by either constructor; its meaning and range are decided by the caller, not here.
     */
    private final int returnCode;
    /**
     * Stays null when the two-argument constructor is used, so callers of getErrMail must handle
     * null.
     */
    private MimeMessage errMail;

    /**
     *
     * @param message Aussagekräftige und qualifizierte Fehlermeldung
     */
    public SendMessageException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    /**
     * Same as the two-argument form, and also keeps the given message for getErrMail without
     * checking it for null.
     */
    public SendMessageException(int returnCode, String message, MimeMessage errMail) {
        super(message);
        this.returnCode = returnCode;
        this.errMail = errMail;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public MimeMessage getErrMail() {
        return errMail;
    }

}
