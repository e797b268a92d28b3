/*
 * Reports UNKNOWN_OCSP for a mathematically valid signature whose OCSP state is UNKNOWN, whatever
 * its format.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.OCSPState;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public class UnknownOCSPSpecification
        extends NotNullVerificationSpecification {
    /**
     * This test is the exact opposite of the OCSP clause in ValidSignatureSpecification, so the
     * two never match the same result.
     */
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return super.isSatisfied(result) && result.isValidMath() && OCSPState.UNKNOWN.equals(result.getOcspState());
    }

    @Override
    public IntegrityCheckResult getIntegrityCheckResult() {
        return IntegrityCheckResult.UNKNOWN_OCSP;
    }
}
