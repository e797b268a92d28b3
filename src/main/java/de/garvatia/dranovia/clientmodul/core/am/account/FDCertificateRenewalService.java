/*
 * Declares one certificate check-and-renew call that takes credentials, a connector context and a
 * caller-supplied function mapping that context and a string to a token string.
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;

import java.util.function.BiFunction;

public interface FDCertificateRenewalService {
    void checkAndRenewCertificate(String username, String password, KonnektorContext konnektorContext, BiFunction<KonnektorContext, String, String> jwtFunction);
}
