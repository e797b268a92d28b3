/*
 * Implements the account operations against account manager 2.3 by converting the module's own
 * models (AccountDetail, OutOfOffice, AccountUpdate, CreateCertParams) into the generated
 * AccountApi DTOs and back. Most operations follow one sequence inherited from
 * AbstractAccountApiClient: checkLogin, then renewLoginCertificate, then
 * buildLoginAccountClientV23, then the remote call. registerAccount and setTID run only checkJwt,
 * createCert runs no check, and none of these three renews the login certificate before its call.
 * Each remote call converts a ProcessingException through handleException into the thrown
 * exception. deregisterAccount, revokeDeregistration, setAccount and setTID evict the username
 * from directoryService after the call returns.
 */
package de.garvatia.dranovia.clientmodul.core.am.account.v23;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.AbstractAccountApiClient;
import de.garvatia.dranovia.clientmodul.core.am.account.AccountApiClient;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountDetail;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountUpdate;
import de.garvatia.dranovia.clientmodul.core.am.account.model.Cert200CreationResponse;
import de.garvatia.dranovia.clientmodul.core.am.account.model.CreateCertParams;
import de.garvatia.dranovia.clientmodul.core.am.account.model.OutOfOffice;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.client.AccountApi;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.Account;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.CertificateParameters;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.CreateCert200Response;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.GetAccount200Response;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.GetOTP200Response;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.OutOfOfficeNotification;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.model.RegisterAccountRequest;
import de.garvatia.dranovia.clientmodul.core.crypto.EncryptionCacheEvictionEvent;
import de.garvatia.dranovia.clientmodul.core.crypto.ResetVzdCacheEvent;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ProcessingException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the account client of account manager version 2.3.
 * It provides every account management function of the account api.
 */
@ApplicationScoped
public class AccountApiClientV23 extends AbstractAccountApiClient implements AccountApiClient {

  private static final Logger LOG = LoggerFactory.getLogger(AccountApiClientV23.class);

  /**
   * Registration runs only checkJwt rather than checkLogin, and builds its client through
   * accountApiClientFactory rather than the login client builder. The initial password and the new
   * account password are both passed on as plain strings.
   */
  @Override
  public void registerAccount(String iniPassword, String referenceId, String kimVersion, String username,
                              String password, String jwt, String konnektorId) throws AmException {
    checkJwt(jwt);
    try {
      // Called inside the try so that a ProcessingException raised by this check is converted by
      // handleException in the same way as one from the registration call.
      validateUsernameAndCheckVzdForEmailWithAnotherTid(username, jwt);
      AccountApi client = accountApiClientFactory.buildAndConfigureClient(username, jwt, konnektorId);
      RegisterAccountRequest request = new RegisterAccountRequest();
      request.setKimVersion(kimVersion);
      request.setReferenceID(referenceId);
      request.setUsername(username);
      request.setPassword(password);
      client.registerAccount(iniPassword, request);
      LOG.debug("Account registered (V23)");
    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }

  /**
   * Keeps the login order used by this class: check, renew the login certificate, build the
   * client, then call. The response is copied field by field into AccountDetail, with regStat and
   * the deregistration date taken as returned.
   */
  @Override
  public AccountDetail getAccount(String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApi client = buildLoginAccountClientV23(username, jwt, konnektorId);
    try {
      GetAccount200Response acc = client.getAccount(username, password);
      return new AccountDetail(acc.getUsername(), acc.getKimVersion(), acc.getRegStat(), acc.getDeregDate());

    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }

  /**
   * Same login sequence as getAccount; message, active flag, start date and end date are copied
   * unchanged into OutOfOffice.
   */
  public OutOfOffice getOutOfOffice(String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApi client = buildLoginAccountClientV23(username, jwt, konnektorId);
    try {
      OutOfOfficeNotification ooo = client.getOutOfOffice(username, password);
      return new OutOfOffice(ooo.getMessage(), ooo.getActive(), ooo.getStartDate(), ooo.getEndDate());

    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }

  /**
   * All four fields of outOfOffice are copied onto the DTO, nulls included, so outOfOffice itself
   * must be non-null. No directory cache entry is evicted after this update.
   */
  public void updateOutOfOffice(OutOfOffice outOfOffice, String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApi client = buildLoginAccountClientV23(username, jwt, konnektorId);
    try {
      OutOfOfficeNotification dto = new OutOfOfficeNotification();
      dto.setMessage(outOfOffice.getMessage());
      dto.setActive(outOfOffice.getActive());
      dto.setStartDate(outOfOffice.getStartDate());
      dto.setEndDate(outOfOffice.getEndDate());
      client.updateOutOfOffice(username, password, dto);
    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }

  /**
   * confirmPassword must be non-empty and equal to the login password before anything remote
   * happens. A null or empty confirmPassword, or one that differs only by case such as "Secret"
   * against "secret", ends in AmException 401 without contacting the server.
   */
  public void deregisterAccount(String confirmPassword, String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    if (!StringUtils.isEmpty(confirmPassword) && StringUtils.equals(password, confirmPassword)) {
      renewLoginCertificate(username, password, jwt, konnektorId);
      AccountApi client = buildLoginAccountClientV23(username, jwt, konnektorId);
      try {
        client.deregisterAccount(username, password);
      } catch (ProcessingException e) {
        throw handleException(e);
      }
      // Reached only when the remote call returned, because the catch always throws; a failed
      // deregistration therefore leaves the cache entry in place.
      directoryService.evictCacheEntry(username);
    } else {
      throw new AmException("401", "Unauthorisiert");
    }
  }

  /**
   * Same login sequence as deregistration but with no confirmation check; the cache entry is
   * evicted only after the remote call succeeds.
   */
  public void revokeDeregistration(String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApi client = buildLoginAccountClientV23(username, jwt, konnektorId);
    try {
      client.revokeDeregistration(username, password);
    } catch (ProcessingException e) {
      throw handleException(e);
    }
    directoryService.evictCacheEntry(username);
  }

  @Override
  public void setAccount(AccountUpdate update, String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    // A new password equal to the current one is rejected with AmException 400 before any
    // certificate renewal or remote call. A null new password skips this check.
    if (update.getPassword() != null && StringUtils.equals(update.getPassword(), password)) {
      throw new AmException("400", "Fehler beim Passwort",
              new BadRequestException("Neues Passwort gleich altes"));
    }
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApi client = buildLoginAccountClientV23(username, jwt, konnektorId);
    try {
      Account acc = new Account();
      acc.setUsername(username);
      // Only non-null fields of the update are set on the Account, so a null password or
      // kimVersion leaves that field unset on the DTO.
      if (update.getPassword() != null) {
        acc.setPassword(update.getPassword());
      }
      if (update.getKimVersion() != null) {
        acc.setKimVersion(update.getKimVersion());
      }
      client.setAccount(username, password, acc);
    } catch (ProcessingException e) {
      throw handleException(e);
    }

    directoryService.evictCacheEntry(username);
  }

  /**
   * Runs no login or JWT check and uses buildAccountClient instead of the login client. The
   * certificate password bytes are Base64-encoded into a string, for example the bytes of "abc"
   * become "YWJj", while a null certificate password stays null.
   */
  @Override
  public Cert200CreationResponse createCert(String username, String password, String jwt,
                                            String konnektorId, CreateCertParams certificateParameters) {

    AccountApi client = buildAccountClient(username, jwt, konnektorId);
    CertificateParameters certificateParametersV23 = new CertificateParameters();
    certificateParametersV23.setCertPassword(certificateParameters.getCertPassword() == null ? null :
            new String(Base64.getEncoder().encode(certificateParameters.getCertPassword()), StandardCharsets.UTF_8));
    certificateParametersV23.setCommonName(certificateParameters.getCommonName());
    try {
      CreateCert200Response createCert200Response = client
              .createCert(username, password, certificateParametersV23);
      Cert200CreationResponse response = new Cert200CreationResponse();
      // Only the file of the response is copied into the result.
      response.setFile(createCert200Response.getFile());
      return response;
    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }


  /**
   * Same login sequence as the other reads; the otp field of the response is returned unchanged.
   */
  public String getOTP(String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApi client = buildLoginAccountClientV23(username, jwt, konnektorId);
    try {
      GetOTP200Response otp = client.getOTP(username, password);
      return otp.getOtp();
    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }

  /**
   * Only the JWT is checked, and the client comes from buildAccountClient. renewCertificate and
   * both cache events run only after setTID returns. A ProcessingException from setTID or
   * renewCertificate stops the rest, so no event fires and the directory entry is not evicted.
   */
  public void setTID(String username, String password, String otp, String jwt, String connectorId) throws AmException {
    checkJwt(jwt);
    AccountApi client = buildAccountClient(username, jwt, connectorId);
    try {
      client.setTID(username, password, otp);
      renewCertificate(username, password, jwt, connectorId);
      encCacheEvictionEvent.fire(new EncryptionCacheEvictionEvent(username));
      vzdEventPublisher.fire(new ResetVzdCacheEvent());
    } catch (ProcessingException e) {
      throw handleException(e);
    }
    directoryService.evictCacheEntry(username);
  }
}
