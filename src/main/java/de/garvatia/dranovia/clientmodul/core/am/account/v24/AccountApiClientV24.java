/*
 * Implements the account operations against account manager 2.4 over the generated AccountApiV24,
 * converting the module's models to the V24 DTOs and back. This API carries credentials as byte
 * arrays: the login password is sent as the Base64 encoding of its UTF-8 bytes through toBase64,
 * while a new account password goes out as raw UTF-8 bytes. Login operations run checkLogin,
 * renewLoginCertificate and buildLoginAccountClientV24 in that order before the remote call;
 * registerAccount and setTID run only checkJwt, and createCert runs no check. Each remote call
 * converts a ProcessingException through handleException. deregisterAccount, revokeDeregistration,
 * setAccount and setTID evict the username from directoryService after success.
 */
package de.garvatia.dranovia.clientmodul.core.am.account.v24;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.AbstractAccountApiClient;
import de.garvatia.dranovia.clientmodul.core.am.account.AccountApiClient;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountDetail;
import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountUpdate;
import de.garvatia.dranovia.clientmodul.core.am.account.model.Cert200CreationResponse;
import de.garvatia.dranovia.clientmodul.core.am.account.model.CreateCertParams;
import de.garvatia.dranovia.clientmodul.core.am.account.model.OutOfOffice;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.client.AccountApiV24;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.AccountV24;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.CertificateParametersV24;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.CreateCert200ResponseV24;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.GetOTP200ResponseV24;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.model.OutOfOfficeNotificationV24;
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
 * This class represents the account client of account manager version 2.4.
 * It provides every account management function of the account api.
 */
@ApplicationScoped
public class AccountApiClientV24 extends AbstractAccountApiClient implements AccountApiClient {

  private static final Logger LOG = LoggerFactory.getLogger(AccountApiClientV24.class);

  /**
   * Only checkJwt runs here and the client comes from accountApiClientFactory. Validation sits
   * inside the try so that its ProcessingException is converted by handleException too.
   */
  @Override
  public void registerAccount(String iniPassword, String referenceId, String kimVersion, String username,
                              String password, String jwt, String konnektorId) throws AmException {
    checkJwt(jwt);
    try {
      validateUsernameAndCheckVzdForEmailWithAnotherTid(username, jwt);
      AccountApiV24 client = accountApiClientFactory.buildAndConfigureClientV24(username, jwt, konnektorId);
      AccountV24 accountToRegister = new AccountV24();
      accountToRegister.setKimVersion(kimVersion);
      accountToRegister.setReferenceID(referenceId);
      accountToRegister.setUsername(username);
      if (password != null) {
        // The account password goes into the body as raw UTF-8 bytes, not Base64. A null password
        // leaves the field unset.
        accountToRegister.setPassword(password.getBytes(StandardCharsets.UTF_8));
      }
      // The initial password is Base64-encoded from its UTF-8 bytes, so "abc" is sent as the bytes
      // of "YWJj"; a null initial password is passed on as null.
      byte[] initialPasswordEncoded = iniPassword == null ? null : Base64.getEncoder().encode(iniPassword.getBytes(StandardCharsets.UTF_8));
      client.registerAccount(initialPasswordEncoded, accountToRegister);
      LOG.debug("Account registered (V24)");
    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }


  /**
   * The password is sent as the Base64 of its UTF-8 bytes and is dereferenced here with no null
   * check of its own, so it must be non-null once checkLogin has passed.
   */
  @Override
  public AccountDetail getAccount(String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApiV24 client = buildLoginAccountClientV24(username, jwt, konnektorId);
    try {
      AccountV24 acc = client.getAccount(username, toBase64(password.getBytes(StandardCharsets.UTF_8)));
      // regStat comes back as a typed value and is turned into its string form with value(), with
      // null kept as null, because AccountDetail is given a string here.
      String reg = acc.getRegStat() == null ? null : acc.getRegStat().value();
      return new AccountDetail(acc.getUsername(), acc.getKimVersion(), reg, acc.getDeregDate());

    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }

  /**
   * Same login sequence as getAccount; the four notification fields are copied unchanged into
   * OutOfOffice.
   */
  public OutOfOffice getOutOfOffice(String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApiV24 client = buildLoginAccountClientV24(username, jwt, konnektorId);
    try {
      OutOfOfficeNotificationV24 ooo = client.getOutOfOffice(username, toBase64(password.getBytes(StandardCharsets.UTF_8)));
      return new OutOfOffice(ooo.getMessage(), ooo.getActive(), ooo.getStartDate(), ooo.getEndDate());

    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }

  /**
   * All four fields of outOfOffice are copied onto the DTO, nulls included, so outOfOffice must be
   * non-null. No directory cache entry is evicted afterwards.
   */
  public void updateOutOfOffice(OutOfOffice outOfOffice, String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApiV24 client = buildLoginAccountClientV24(username, jwt, konnektorId);
    try {
      OutOfOfficeNotificationV24 dto = new OutOfOfficeNotificationV24();
      dto.setMessage(outOfOffice.getMessage());
      dto.setActive(outOfOffice.getActive());
      dto.setStartDate(outOfOffice.getStartDate());
      dto.setEndDate(outOfOffice.getEndDate());
      client.updateOutOfOffice(username, toBase64(password.getBytes(StandardCharsets.UTF_8)), dto);
    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }

  /**
   * A null, empty or differing confirmPassword ends in AmException 401 before any certificate
   * renewal or remote call. The comparison is case-sensitive, so "Secret" and "secret" do not
   * match.
   */
  public void deregisterAccount(String confirmPassword, String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    if (!StringUtils.isEmpty(confirmPassword) && StringUtils.equals(password, confirmPassword)) {
      renewLoginCertificate(username, password, jwt, konnektorId);
      AccountApiV24 client = buildLoginAccountClientV24(username, jwt, konnektorId);
      try {
        client.deregisterAccount(username, toBase64(password.getBytes(StandardCharsets.UTF_8)));
      } catch (ProcessingException e) {
        throw handleException(e);
      }
      // Evicted only after the remote deregistration returns; a converted ProcessingException
      // leaves the entry cached.
      directoryService.evictCacheEntry(username);
    } else {
      throw new AmException("401", "Unauthorisiert");
    }
  }

  /**
   * No confirmation is needed to revoke; eviction follows only a successful remote call.
   */
  public void revokeDeregistration(String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApiV24 client = buildLoginAccountClientV24(username, jwt, konnektorId);
    try {
      client.revokeDeregistration(username, toBase64(password.getBytes(StandardCharsets.UTF_8)));
    } catch (ProcessingException e) {
      throw handleException(e);
    }
    directoryService.evictCacheEntry(username);
  }

  @Override
  public void setAccount(AccountUpdate update, String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    // The new password is compared as a String with the current one. Equal passwords give
    // AmException 400 before any remote work, and a null new password skips the check.
    if (update.getPassword() != null && StringUtils.equals(new String(update.getPassword()), password)) {
      throw new AmException("400", "Fehler beim Passwort",
              new BadRequestException("Neues Passwort gleich altes"));
    }
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApiV24 client = buildLoginAccountClientV24(username, jwt, konnektorId);
    try {
      AccountV24 acc = new AccountV24();
      acc.setUsername(username);
      // Unlike the login password, the new password is set on the DTO as raw UTF-8 bytes without
      // Base64. Null fields of the update are left unset.
      if (update.getPassword() != null) {
        acc.setPassword(new String(update.getPassword()).getBytes(StandardCharsets.UTF_8));
      }
      if (update.getKimVersion() != null) {
        acc.setKimVersion(update.getKimVersion());
      }
      client.setAccount(username, toBase64(password.getBytes(StandardCharsets.UTF_8)), acc);
    } catch (ProcessingException e) {
      throw handleException(e);
    }

    directoryService.evictCacheEntry(username);
  }

  /**
   * No login or JWT check runs, and the client comes from buildAccountClientV24 instead of the
   * login builder.
   */
  @Override
  public Cert200CreationResponse createCert(String username, String password, String jwt,
                                            String konnektorId, CreateCertParams certificateParameters) {

    AccountApiV24 client = buildAccountClientV24(username, jwt, konnektorId);
    CertificateParametersV24 certificateParametersV24 = new CertificateParametersV24();
    byte[] certPassword = certificateParameters.getCertPassword();
    // The certificate password bytes are passed on as given, null included, with no Base64 step.
    // Only the login password for the call below is Base64-encoded.
    certificateParametersV24.setCertPassword(certPassword);

    certificateParametersV24.setCommonName(certificateParameters.getCommonName());
    try {
      CreateCert200ResponseV24 createCert200Response = client
              .createCert(username, toBase64(password.getBytes(StandardCharsets.UTF_8)), certificateParametersV24);
      Cert200CreationResponse cert200CreationResponse = new Cert200CreationResponse();
      // Only the file of the response is copied into the result.
      cert200CreationResponse.setFile(createCert200Response.getFile());
      return cert200CreationResponse;
    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }


  public String getOTP(String username, String password, String jwt, String konnektorId) throws AmException {
    checkLogin(username, password, jwt);
    renewLoginCertificate(username, password, jwt, konnektorId);
    AccountApiV24 client = buildLoginAccountClientV24(username, jwt, konnektorId);
    try {
      GetOTP200ResponseV24 otp = client.getOTP(username, toBase64(password.getBytes(StandardCharsets.UTF_8)));
      // The OTP arrives as bytes and is decoded as UTF-8 into the returned string.
      return new String(otp.getOtp(), StandardCharsets.UTF_8);
    } catch (ProcessingException e) {
      throw handleException(e);
    }
  }

  /**
   * Only checkJwt runs, and the client comes from buildAccountClientV24. Certificate renewal and
   * both cache events happen only after setTID returns, and the directory eviction only after all
   * of them. A ProcessingException from setTID or renewCertificate stops the remaining steps.
   */
  public void setTID(String username, String password, String otp, String jwt, String connectorId) throws AmException {
    checkJwt(jwt);
    AccountApiV24 client = buildAccountClientV24(username, jwt, connectorId);
    try {
      // The OTP is Base64-encoded from getBytes() without a charset argument, so it uses the
      // platform default charset, while the password uses UTF-8.
      client.setTID(username, toBase64(password.getBytes(StandardCharsets.UTF_8)),
              Base64.getEncoder().encode(otp.getBytes()));
      renewCertificate(username, password, jwt, connectorId);
      encCacheEvictionEvent.fire(new EncryptionCacheEvictionEvent(username));
      vzdEventPublisher.fire(new ResetVzdCacheEvent());
    } catch (ProcessingException e) {
      throw handleException(e);
    }
    directoryService.evictCacheEntry(username);
  }

  /**
   * Returns the Base64 encoding as ASCII bytes rather than a String, matching the byte[]
   * parameters passed to AccountApiV24. For example, the UTF-8 bytes of "abc" become the bytes of
   * "YWJj".
   */
  private byte[] toBase64(byte[] password) {
    return Base64.getEncoder().encode(password);
  }
}
