/*
 * Signals a KAS client failure as a CMException under key KAS_ERROR, keeping the HTTP status
 * string and the message as final fields read through Lombok-generated getters. KAS_ERRORS_MAP
 * pairs status code strings with German message texts.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;
import lombok.Getter;

import java.util.Map;

/**
 * Specific for KAS Client
 */
@Getter
public class KasException extends CMException {
    public static final String BAD_REQUEST = "Fehler in den Eingangsdaten, Beschreibung des Fehlers erfolgt in dem Fehlertext.";
    public static final String AUTH_FAILED = "Authentifizierung fehlgeschlagen.";
    public static final String FORBIDDEN = "Recipient nicht in der Empf\u00e4ngerliste der KIM-Mail enthalten";
    public static final String NOT_FOUND = "Ressource unter dem angegebenen Link nicht gefunden";
    public static final String PAYLOAD_TOO_LARGE = "Die maximal zul\u00e4ssige Dokumentengr\u00f6\u00dfe wurde \u00fcberschritten.";
    public static final String TOO_MANY_REQUESTS = "Anhang zu oft heruntergeladen.";
    public static final String INTERNAL_ERROR = "Ein interner Fehler ist in KAS aufgetreten.";
    public static final String UNKNOWN_ERROR = "Ein unbekannter Fehler ist in KAS aufgetreten.";
    public static final String NOT_ENOUGH_SPACE = "Nicht gen\u00fcgend Speicherplatz vorhanden.";
    /**
     * Keys are strings such as "404", so a lookup by an Integer status finds nothing; an unlisted
     * status such as "502" returns null, since UNKNOWN_ERROR has no entry.
     */
    public static final Map<String, String> KAS_ERRORS_MAP = Map.of("400", BAD_REQUEST, "401", AUTH_FAILED, "403",
            FORBIDDEN, "404", NOT_FOUND, "413", PAYLOAD_TOO_LARGE, "429", TOO_MANY_REQUESTS, "500", INTERNAL_ERROR,
            "507", NOT_ENOUGH_SPACE);

    private final String httpStatus;
    private final String errorStr;

    /**
     * errorStr holds the same text that is passed to the superclass as the message.
     */
    public KasException(String message, String httpStatus) {
        super(CMErrorKey.KAS_ERROR, message);
        this.httpStatus = httpStatus;
        this.errorStr = message;
    }
}
