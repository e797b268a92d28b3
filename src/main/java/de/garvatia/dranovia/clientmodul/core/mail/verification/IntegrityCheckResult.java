/*
 * Lists the integrity outcomes, each with a short code and a message key, and maps a code back to
 * its constant through fromCode.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import java.util.Objects;
import java.util.stream.Stream;

public enum IntegrityCheckResult {
    NOT_SUPPORTED("X9999","integrity.check.nut.supported"),
    VALID("01", "integrity.check.valid"),
    CORRUPT("02", "integrity.check.corrupt"),
    MISSING_SIGNATURE("03", "integrity.check.missing.signature"),
    INVALID_SIGNATURE("04", "integrity.check.invalid.signature"),
    INVALID_CERTIFICATE_PATH("05", "integrity.check.invalid.certificate.path"),
    UNKNOWN_KONNEKTOR_ERROR("06", "integrity.check.unknown.konnektor.error"),
    UNKNOWN_OCSP("07", "integrity.check.unknown.ocsp"),
    MANIPULATED_HEADERS("08", "integrity.check.manipulated.headers"),
    MANIPULATED_RECIPIENTS_MAIL("09", "integrity.check.manipulated.recipients.mail"),

    FAILED_X_KIM_AUTH_VALIDATION("10", "integrity.check.invalid.kim.auth"),
    /**
     * Shares the code "02" with CORRUPT, so getCode alone cannot tell the two apart.
     */
    FAILED_FROM_HEADER_VALIDATION("02", "integrity.check.invalid.from.header");


    private final String messageKey;
    private final String errorCode;

    IntegrityCheckResult(String errorCode, String messageKey) {
        this.errorCode = errorCode;
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Scans every constant for an equal code, and returns NOT_SUPPORTED when none matches,
     * including for a null code. For "02" two constants match, and findAny does not promise which
     * of them is returned.
     */
    public static IntegrityCheckResult fromCode(String code) {
        return Stream.of(IntegrityCheckResult.values())
                .filter(result -> Objects.equals(result.getCode(), code))
                .findAny()
                .orElse(IntegrityCheckResult.NOT_SUPPORTED);

    }

    public String getCode() {
        return errorCode;
    }
}
