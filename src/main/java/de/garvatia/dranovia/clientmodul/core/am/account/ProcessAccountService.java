/*
 * Declares two account steps for one user, neither of which declares a checked exception.
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;

/**
 * Both methods take the same context, username and password.
 */
public interface ProcessAccountService {
    /**
     * Takes a typed KimVersion and a KonnektorContext rather than separate jwt and konnektorId
     * strings.
     */
    boolean setKimVersion(KonnektorContext konnektorContext, String username, String password, KimVersion kimVersion);

    void maybeRenewFachdienstzertifikat(KonnektorContext konnektorContext, String username, String password);
}
