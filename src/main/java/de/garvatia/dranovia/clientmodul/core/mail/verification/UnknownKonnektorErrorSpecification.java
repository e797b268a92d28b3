/*
 * Reports UNKNOWN_KONNEKTOR_ERROR when there is no result, when there is no format, or when the
 * format is UNKNOWN_KONNEKTOR_ERROR.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationFormat;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public class UnknownKonnektorErrorSpecification
        implements VerificationSpecification {
    /**
     * This class does not extend NotNullVerificationSpecification, so a null result counts as a
     * match here rather than a non-match.
     */
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return result == null || result.getValidFormat() == null || VerificationFormat.UNKNOWN_KONNEKTOR_ERROR == result.getValidFormat();
    }

    @Override
    public IntegrityCheckResult getIntegrityCheckResult() {
        return IntegrityCheckResult.UNKNOWN_KONNEKTOR_ERROR;
    }

}
