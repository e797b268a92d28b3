/*
 * Contract for one rule: isSatisfied tests a verification result, and getIntegrityCheckResult
 * names the outcome to report when it matches.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public interface VerificationSpecification {
    boolean isSatisfied(VerificationResult result);

    IntegrityCheckResult getIntegrityCheckResult();
}
