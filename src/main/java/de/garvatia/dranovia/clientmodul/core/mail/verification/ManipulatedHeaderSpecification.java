/*
 * Matches a non-null result whose format is MANIPULATED_HEADERS and reports the integrity result
 * of the same name.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationFormat;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public class ManipulatedHeaderSpecification
        extends NotNullVerificationSpecification {
    /**
     * The comparison uses ==, which is enough for enum constants. A null format simply does not
     * match.
     */
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return super.isSatisfied(result) && VerificationFormat.MANIPULATED_HEADERS == result.getValidFormat();
    }

    @Override
    public IntegrityCheckResult getIntegrityCheckResult() {
        return IntegrityCheckResult.MANIPULATED_HEADERS;
    }
}
