/*
 * Reports INVALID_SIGNATURE for any non-null result whose signature math failed.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public class InvalidSignatureSpecification
        extends NotNullVerificationSpecification {
    /**
     * Ignores the format, so a result can match here and also in a format-based specification such
     * as CORRUPT.
     */
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return super.isSatisfied(result) && !result.isValidMath();
    }

    @Override
    public IntegrityCheckResult getIntegrityCheckResult() {
        return IntegrityCheckResult.INVALID_SIGNATURE;
    }
}
