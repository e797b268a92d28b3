/*
 * Getter and setter contract for one user's session values: JWT, login email and password,
 * Konnektor id and card handle. The email is written through setLoginEmail but read through
 * getLoginKimEmailAddress.
 */
package de.garvatia.dranovia.clientmodul.core.security;

public interface UserContext {

    String getJwt();

    void setJwt(String jwt);

    String getLoginKimEmailAddress();

    void setLoginEmail(String username);

    String getLoginPassword();

    void setLoginPassword(String password);

    String getKonnektorId();

    void setKonnektorId(String konnektorId);

    String getCardHandle();

    void setCardHandle(String cardHandle);

    /**
     * The clearCardAuthentication flag selects what is cleared.
     */
    void clear(boolean clearCardAuthentication);

}
