/*
 * Immutable record that carries a list of integrity check results together with a list of mail
 * error codes, with no logic of its own.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.verification.IntegrityCheckResult;

import java.util.List;

public record XKimAuthVerificationResult(List<IntegrityCheckResult> integrityCheckResults, List<KimMailErrorCode> errorCodes) {
}
