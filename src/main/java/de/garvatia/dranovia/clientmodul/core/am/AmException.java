package de.garvatia.dranovia.clientmodul.core.am;

/**
 * Fehler bei einem Aufruf des Account Managers. Der Fehlercode ist der HTTP-Status als Text, z.B.
 * "401"; die Nachricht ist der Fehlertext bzw. der Inhalt der Fehlerantwort.
 */
public class AmException extends RuntimeException {

    /**
     * Status used when the code is not a number, e.g. the texts LimitApiClient passes as code.
     */
    private static final int UNKNOWN_ERROR_CODE = 500;

    private final String errorCode;

    public AmException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public AmException(String errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
    }

    /**
     * Der Fehlercode als HTTP-Status. Ein Code, der keine Zahl ist, ergibt 500.
     */
    public int getErrorCode() {
        try {
            return Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            return UNKNOWN_ERROR_CODE;
        }
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
