/*
 * Reports INVALID_CERTIFICATE_PATH for a mathematically valid signature whose certificate path
 * failed or whose OCSP state is REVOKED.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.OCSPState;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public class InvalidCertPathSpecification
        extends NotNullVerificationSpecification {
    /**
     * Requiring isValidMath keeps this apart from InvalidSignatureSpecification. For example,
     * validMath true, path valid and OCSP REVOKED gives true.
     */
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return super.isSatisfied(result) && result.isValidMath() && (!result.isCertificatePathValid() || OCSPState.REVOKED.equals(result.getOcspState()));
    }

    @Override
    public IntegrityCheckResult getIntegrityCheckResult() {
        return IntegrityCheckResult.INVALID_CERTIFICATE_PATH;
    }
}
