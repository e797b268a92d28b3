/*
 * Declares the account calls, which all take the username, password, jwt and konnektorId strings,
 * and all but createCert declare the checked AmException. Read calls return a model object or a
 * String, while the void calls give back nothing, so their failures can surface only as
 * exceptions.
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountDetail;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountUpdate;
import de.garvatia.dranovia.clientmodul.core.am.account.model.Cert200CreationResponse;
import de.garvatia.dranovia.clientmodul.core.am.account.model.CreateCertParams;
import de.garvatia.dranovia.clientmodul.core.am.account.model.OutOfOffice;

/**
 * Account operations against the account manager.
 */
public interface AccountApiClient {

    /**
     * The three registration-only inputs come before the shared credential strings, and kimVersion
     * is a plain String here.
     */
    void registerAccount(String iniPassword, String referenceId, String kimVersion, String username, String password, String jwt, String konnektorId) throws AmException;
    AccountDetail getAccount(String username, String password, String jwt, String konnektorId) throws AmException;
    OutOfOffice getOutOfOffice(String username, String password, String jwt, String konnektorId) throws AmException;
    /**
     * It takes the same OutOfOffice type that getOutOfOffice returns, so a value can be read,
     * changed and written back.
     */
    void updateOutOfOffice(OutOfOffice outOfOffice, String username, String password, String jwt, String konnektorId) throws AmException;
    void deregisterAccount(String confirmPassword, String username, String password, String jwt, String konnektorId) throws AmException;
    void revokeDeregistration(String username, String password, String jwt, String konnektorId) throws AmException;
    void setAccount(AccountUpdate update, String username, String password, String jwt, String konnektorId) throws AmException;
    /**
     * Unlike every other method here, createCert declares no AmException.
     */
    Cert200CreationResponse createCert(String username, String password, String jwt, String konnektorId, CreateCertParams certificateParameters);
    String getOTP(String username, String password, String jwt, String konnektorId) throws AmException;
    /**
     * Here otp sits between password and jwt, so the shared parameters are not in their usual
     * order.
     */
    void setTID(String username, String password, String otp, String jwt, String konnektorId) throws AmException;
}
