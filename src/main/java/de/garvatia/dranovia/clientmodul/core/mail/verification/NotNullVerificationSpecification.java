/*
 * Base for specifications that must not match a null result. Subclasses call super.isSatisfied
 * first and AND their own test onto it.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.VerificationResult;

public abstract class NotNullVerificationSpecification implements VerificationSpecification {
    @Override
    public boolean isSatisfied(VerificationResult result) {
        return result != null;
    }

}
