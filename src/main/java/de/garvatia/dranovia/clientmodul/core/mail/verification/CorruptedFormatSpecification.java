/*
 * Matches a non-null verification result whose format is CORRUPT and reports it as the CORRUPT
 * integrity result.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationFormat;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public class CorruptedFormatSpecification
        extends NotNullVerificationSpecification {
    /**
     * The superclass null check runs first, so a null result gives false instead of failing on
     * getValidFormat.
     */
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return super.isSatisfied(result) && VerificationFormat.CORRUPT == result.getValidFormat();
    }

    @Override
    public IntegrityCheckResult getIntegrityCheckResult() {
        return IntegrityCheckResult.CORRUPT;
    }
}
