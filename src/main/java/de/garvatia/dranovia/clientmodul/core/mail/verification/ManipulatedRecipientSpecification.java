/*
 * Matches a non-null result whose format is MANIPULATED_RECIPIENTS_MAIL and reports the integrity
 * result of the same name.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationFormat;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public class ManipulatedRecipientSpecification
        extends NotNullVerificationSpecification {
    /**
     * The null check from the superclass comes first, which keeps getValidFormat from being called
     * on null.
     */
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return super.isSatisfied(result) && VerificationFormat.MANIPULATED_RECIPIENTS_MAIL == result.getValidFormat();
    }

    @Override
    public IntegrityCheckResult getIntegrityCheckResult() {
        return IntegrityCheckResult.MANIPULATED_RECIPIENTS_MAIL;
    }
}
