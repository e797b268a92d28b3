/*
 * Unlocks a KIM account and reports the Fachdienst client certificate, both based on the current
 * login held in the injected UserContext. For an unlock, the login and input are checked first,
 * then a new AccountApi client is built by the factory from the user's JWT and connector id, and
 * the new password is sent. The certificate details come from the FD client chain in
 * KeyManagerService. Most failures surface as AmException carrying a status-like code such as 400,
 * 401, 404 or 501.
 */
package de.garvatia.dranovia.clientmodul.core.am.internal;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.AccountApiClient;
import de.garvatia.dranovia.clientmodul.core.am.internal.iaccountmanagerservice.client.AccountApi;
import de.garvatia.dranovia.clientmodul.core.am.internal.iaccountmanagerservice.model.UnlockKimAddressPasswordRequest;
import de.garvatia.dranovia.clientmodul.core.dto.FachdienstCertificateDetails;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;
import de.garvatia.dranovia.clientmodul.core.security.UserContext;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.client.ResponseProcessingException;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.tls.TlsFatalAlertReceived;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class AccountInternalServiceImpl implements AccountInternalService {

    private static final Logger LOG = LoggerFactory.getLogger(AccountApiClient.class);
    @Inject
    private UserContext userContext;

    @Inject
    private AccountInternalApiFactory accountAccountInternalApiFactory;

    @Inject
    private KeyManagerService keyManagerService;

    @Override
    public void unlockAccount(String username, String password, String confirmPassword) {
        // Without a username or JWT, the call stops with 401 before any password checks or network
        // calls.
        checkLogin(username);
        // The username must contain "@" and both passwords must match. Otherwise the call fails
        // with 400 and no request is sent.
        if (username.contains("@") && password.equals(confirmPassword)) {
            // A new client is built for every unlock, because the endpoint, TLS keys and bearer
            // token depend on this user and connector.
            AccountApi client = accountAccountInternalApiFactory.buildAndConfigureClient(username, userContext.getJwt(), userContext.getKonnektorId());
            try {
                // The request body carries only the new password, while the username is passed as
                // a separate argument to the API.
                client.unlockAccount(username, new UnlockKimAddressPasswordRequest().password(password));
                LOG.info("Unlock account successfully completed!");
            } catch (ResponseProcessingException e) {
                LOG.error("Unlock account not completed", e);
                // The response filter wraps HTTP errors as the cause of a
                // ResponseProcessingException, so the wrapped AmException is unwrapped here and
                // thrown instead.
                throw handleException(e);
            } catch (Exception e) {
                // A TLS fatal alert gets an extra operation log about the Fachdienst certificate
                // and is then rethrown unchanged.
                if (e instanceof TlsFatalAlertReceived) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. Vermutlich ist ihr Fachdienstzertifikat ungültig.");
                }
                throw e;
            }
        } else{
            // Only the bare code is logged here, so the password is never written to the operation
            // log.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "400");
            throw new AmException("400", "Username oder Passwort fehlerhaft");
        }
    }

    @Override
    public FachdienstCertificateDetails getFachdienstCertificateDetails () {
        // NotAuthorizedException and NotFoundException are thrown inside this block only to be
        // mapped to AmException by the handlers below. Any other failure, such as a certificate
        // conversion error, becomes 501 with its cause attached.
        try {
            // Without a stored login KIM address and password, the result is 401.
            if (StringUtil.isBlank(userContext.getLoginKimEmailAddress())
                    || StringUtil.isBlank(userContext.getLoginPassword()) ) {
                throw new NotAuthorizedException("401");
            }
            Optional<Certificate[]> certificates = keyManagerService.getClientCertificate(TlsPartnerType.FD);
            // An absent or empty client chain for FD gives 404. Otherwise the first certificate in
            // the chain is reported.
            if (certificates.isEmpty() || certificates.get().length == 0) {
                throw new NotFoundException("404");
            }

            // The issuer DN, the serial number as a decimal string and the validity window are all
            // read from this leaf certificate.
            X509Certificate cert = CertificateUtils.convertToX509Certificate(certificates.get()[0]);
            return new FachdienstCertificateDetails(
                cert.getIssuerDN().getName(),
                cert.getSerialNumber().toString(),
                cert.getNotBefore(),
                cert.getNotAfter()
            );
        } catch (NotAuthorizedException e) {
            throw new AmException("401", "Unauthorisiert");
        } catch (NotFoundException e) {
            throw new AmException("404", "Nicht gefunden");
        } catch (Exception e) {
            throw new AmException("501", "Unbekannter Fehler", e);
        }
    }

    /**
     * The method returns the AmException for its caller to throw. Any other cause makes it throw
     * the original exception itself, so the caller's throw only runs in the unwrap case.
     */
    private AmException handleException(ResponseProcessingException e) {
        if ( e.getCause() instanceof AmException  ) {
            return (AmException)e.getCause();
        }
        throw e;
    }


    /**
     * isAnyBlank treats a null, empty or whitespace-only username or JWT as a missing login.
     */
    private void checkLogin(String username) {
        if (StringUtils.isAnyBlank(username, userContext.getJwt())) {
            throw new AmException("401", "Unauthorisiert");
        }
    }

}
