/*
 * Maps each decryption outcome to a two-digit string code, which getCode returns unchanged.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

public enum DecryptionResult {
    KIM_DECRYPTION_RESULT_SUCCESS("00"),
    KIM_DECRYPTION_RESULT_MISSING_KEY("01"),
    KIM_DECRYPTION_RESULT_WRONG_FORMAT("02"),
    KIM_DECRYPTION_RESULT_KONNEKTOR_UNAVAILABLE("03");

    private final String errorCode;

    DecryptionResult(final String errorCode) {
        this.errorCode = errorCode;
    }

    public String getCode() {
        return errorCode;
    }
}
