/*
 * Reports MISSING_SIGNATURE when a non-null result carries the MISSING_SIGNATURE format.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationFormat;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public class MissingSignatureSpecification
        extends NotNullVerificationSpecification {

    /**
     * Only the format is tested here. Signature math and OCSP state play no part in this match.
     */
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return super.isSatisfied(result) && VerificationFormat.MISSING_SIGNATURE == result.getValidFormat();
    }


    @Override
    public IntegrityCheckResult getIntegrityCheckResult() {
        return IntegrityCheckResult.MISSING_SIGNATURE;
    }
}
