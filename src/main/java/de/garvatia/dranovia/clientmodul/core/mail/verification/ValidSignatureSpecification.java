/*
 * Reports VALID when a non-null result is valid and has the VALID format, unless the signature
 * math is valid while the OCSP state is UNKNOWN.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.OCSPState;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationFormat;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public class ValidSignatureSpecification
        extends NotNullVerificationSpecification {
    /**
     * The last clause only rules out validMath true together with OCSP UNKNOWN. For example,
     * validMath false with OCSP UNKNOWN still passes when isValid and the VALID format hold.
     */
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return super.isSatisfied(result) && result.isValid() && VerificationFormat.VALID.equals(result.getValidFormat()) && (!result.isValidMath() || !OCSPState.UNKNOWN.equals(result.getOcspState()));
    }


    @Override
    public IntegrityCheckResult getIntegrityCheckResult() {
        return IntegrityCheckResult.VALID;
    }
}
