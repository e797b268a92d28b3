package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountDetail;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountUpdate;
import de.garvatia.dranovia.clientmodul.core.am.account.model.Cert200CreationResponse;
import de.garvatia.dranovia.clientmodul.core.am.account.model.CreateCertParams;
import de.garvatia.dranovia.clientmodul.core.am.account.model.OutOfOffice;

/**
 * Account operations against the account manager. The parameter order differs from method to
 * method, for example url before or after username, so callers must follow each signature exactly.
 */
public interface AccountApiClient {

    void registerAccount(String iniPassword, String referenceId, String kimVersion, String username, String mail, String password, String tid) throws AmException;
    AccountDetail getAccount(String url, String username, String referenceId, String vzdTid) throws AmException;
    OutOfOffice getOutOfOffice(String username, String url, String referenceId, String vzdTid) throws AmException;
    void updateOutOfOffice(OutOfOffice outOfOffice, String username, String url, String referenceId, String vzdTid) throws AmException;
    void deregisterAccount(String username, String url, String referenceId, String vzdTid, String password) throws AmException;
    void revokeDeregistration(String username, String url, String referenceId, String vzdTid) throws AmException;
    void setAccount(AccountUpdate au, String url, String referenceId, String vzdTid, String username) throws AmException;
    /**
     * Unlike every other method here, createCert declares no AmException.
     */
    Cert200CreationResponse createCert(String username, String url, String referenceId, String vzdTid, CreateCertParams params);
    String getOTP(String url, String username, String referenceId, String vzdTid) throws AmException;
    void setTID(String tid, String url, String referenceId, String username, String vzdTid) throws AmException;
}
