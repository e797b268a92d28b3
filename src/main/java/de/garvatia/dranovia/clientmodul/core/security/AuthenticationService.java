package de.garvatia.dranovia.clientmodul.core.security;

import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountDetail;

/**
 * Login against a Konnektor using an SMC-B card, and login by account credentials.
 */
public interface AuthenticationService {

    /**
     * Authentifiziert sich gegen einen Konnektor mit einer gegebenen SMC-B Karte und speichert die Authentifizierung
     * im {@link UserContext}.
     *
     * @param konnektorId Die ID des Konnektors
     * @param cardHandle  Das CardHandle
     */
    void authenticateCard(String konnektorId, String cardHandle);

    /**
     * Gibt die aktuellen Authentifizierungsdaten zurück.
     *
     * @return Die Authentifizierungsdaten
     */
    LoginInformation getLoginStatus();

    /**
     * Boxed Boolean, so callers may pass null.
     */
    void logout(Boolean clearToken);

    void verifyPin(String konnektorId, String cardHandle);

    AccountDetail authenticateAccount(String email, String password);
}
