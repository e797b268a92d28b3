/*
 * Holds the login data of the current request: the JWT and the password are wrapped with
 * GuardStringUtil on every set and unwrapped on every get, while the e-mail address, konnektor id
 * and card handle are kept as plain strings. clear drops the login data and, when asked, the card
 * authentication state as well.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import de.garvatia.dranovia.clientmodul.core.mail.util.GuardStringUtil;

import jakarta.enterprise.context.RequestScoped;

import java.io.Serializable;

import org.identityconnectors.common.security.GuardedString;

/**
 * Holds information (id, jwt, password) relevant for the current user
 */
@RequestScoped
public class SessionUserContextImpl implements UserContext, Serializable {

    /**
     * Kept guarded; getJwt unwraps it anew on each call instead of keeping a plain String.
     */
    private GuardedString jwt;
    private String email;
    private String konnektorId;
    private String cardHandle;
    private GuardedString password;

    @Override
    public String getJwt() {
        return GuardStringUtil.accessGuard(jwt);
    }

    @Override
    public void setJwt(String jwt) {
        this.jwt = GuardStringUtil.guardString(jwt);
    }

    @Override
    public String getLoginKimEmailAddress() {
        return email;
    }

    @Override
    public void setLoginEmail(String kimEmailAddress) {
        email = kimEmailAddress;
    }

    @Override
    public String getLoginPassword() {
        return GuardStringUtil.accessGuard(password);
    }

    @Override
    public void setLoginPassword(String password) {
        this.password = GuardStringUtil.guardString(password);
    }

    @Override
    public String getKonnektorId() {
        return konnektorId;
    }

    @Override
    public void setKonnektorId(String konnektorId) {
        this.konnektorId = konnektorId;
    }

    @Override
    public String getCardHandle() {
        return cardHandle;
    }

    @Override
    public void setCardHandle(String cardHandle) {
        this.cardHandle = cardHandle;
    }

    /**
     * The e-mail and password are always cleared, but the JWT, konnektor id and card handle only
     * when clearCardAuthentication is true. Each guard is passed to disposeGuard before its
     * reference is set to null, because once the field is null the guard can no longer be reached
     * for disposal.
     */
    @Override
    public void clear(boolean clearCardAuthentication) {
        email = null;
        GuardStringUtil.disposeGuard(password);
        password = null;
        if (clearCardAuthentication) {
            GuardStringUtil.disposeGuard(jwt);
            jwt = null;
            konnektorId = null;
            cardHandle = null;
        }
    }
}
