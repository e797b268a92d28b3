/*
 * Internal account operations: unlocking an account with its current and new password, and
 * fetching certificate details.
 */
package de.garvatia.dranovia.clientmodul.core.am.internal;

import de.garvatia.dranovia.clientmodul.core.dto.FachdienstCertificateDetails;

public interface AccountInternalService {

    void unlockAccount(String username, String password, String newPassword);

    FachdienstCertificateDetails getFachdienstCertificateDetails();
}
