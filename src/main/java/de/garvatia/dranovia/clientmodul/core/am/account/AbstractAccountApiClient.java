package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.client.AccountApi;
import de.garvatia.dranovia.clientmodul.core.am.iaccountmanagerservice.v24.client.AccountApiV24;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.EncryptionCacheEvictionEvent;
import de.garvatia.dranovia.clientmodul.core.crypto.ResetVzdCacheEvent;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.jwt.model.Jwt;
import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;

import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;
import jakarta.ws.rs.ProcessingException;

import java.io.ByteArrayInputStream;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the versioned account clients. It holds the shared input checks, the mapping of client
 * errors to AmException codes, certificate renewal and client building. Collaborators arrive by
 * field injection.
 */
public abstract class AbstractAccountApiClient {

    public static final String EMAIL_REGEX = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$";
    private static final Logger LOG = LoggerFactory.getLogger(AbstractAccountApiClient.class);
    @Inject
    protected AccountApiClientFactory accountApiClientFactory;
    @Inject
    protected FDCertificateRenewalService renewalService;
    @Inject
    protected KonnektorConfigurationService konnektorConfigurationService;
    @Inject
    protected DirectoryService directoryService;
    @Inject
    protected Event<ResetVzdCacheEvent> vzdEventPublisher;
    @Inject
    protected Event<EncryptionCacheEvictionEvent> encCacheEvictionEvent;

    /**
     * Checks the email format and whether the email address is already registered in the directory
     * under a telematik id other than the one in the jwt certificate
     *
     * @param username as email
     */
    protected void validateUsernameAndCheckVzdForEmailWithAnotherTid(String username, String jwtString) {
        Pattern pattern = Pattern.compile(EMAIL_REGEX);
        Matcher matcher = pattern.matcher(username);
        if (!matcher.matches()) {
            throw new AmException("420", "Email im falschem Format");
        }
        // An email with no directory entry passes without the JWT being decoded at all.
        Optional<String> telematikId = directoryService.findTelematikIdForEmail(username);
        if (telematikId.isPresent()) {
            // Any failure while decoding the token, parsing its certificate or extracting the ID
            // becomes a 500. An AmException is rethrown as is, so the 409 below keeps its code.
            try{
            Jwt jwt = Jwt.decode(jwtString);
            X509Certificate autCert = parseCertificate(jwt.getHeader().getCertificate());
            String telematikIdFromCert = CertificateUtils.extractTelematikID(autCert);
            // IDs compare case-insensitively. A null ID from the certificate never equals the
            // present directory ID, so it yields 409.
            if (!StringUtils.equalsIgnoreCase(telematikId.get(), telematikIdFromCert)) {
                throw new AmException("409", "Email existiert bereits unter der Telematik-ID " + telematikId.get());
            }
            }catch(AmException ame){
                    throw ame;
                }catch(Exception ex){
                    throw new AmException("500", "Internal Server Error", ex);
            }
        }
    }

    /**
     * Parses a X509 certificate from a byte array
     *
     * @param certificateBytes bytes of the certificate
     * @return a X509 certificate or null if the bytes could not be parsed into a certificate
     */
    protected X509Certificate parseCertificate(byte[] certificateBytes) {
        try {
            // Parse errors give null instead of an exception; callers receive null for unparsable
            // bytes.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
        } catch (CertificateException e) {
            return null;
        }
    }

    /**
     * Handles exceptions from jax-rs client
     *
     * @param e jax-rs exception
     * @return AmException
     */
    protected AmException handleException(ProcessingException e) {
        // The full exception is logged before mapping. An AmException cause, such as one from the
        // response filter, keeps its server status code. A socket timeout maps to 504 and anything
        // else to 500.
        LOG.error("Fehler bei der Kommunikation mit dem AccountManagerService: {}", e.getMessage(), e);
        if (e.getCause() instanceof AmException) {
            return (AmException) e.getCause();
        } else if (e.getCause() instanceof SocketTimeoutException) {
            throw new AmException("504", "Timeout bei der Serververbindung", e);
        } else {
            throw new AmException("500", "Internal Server Error", e);
        }
    }

    /**
     * Checks if jwt is present, otherwise throws AmException
     *
     * @param jwt jwt
     */
    protected void checkJwt(String jwt) {
        // Null, empty and whitespace-only tokens all give 401.
        if (StringUtils.isBlank(jwt)) {
            throw new AmException("401", "Unauthorisiert");
        }
    }

    /**
     * Checks if username, password and jwt are present, otherwise throws AmException
     *
     * @param username username
     * @param password password
     * @param jwt      jwt
     */
    protected void checkLogin(String username, String password, String jwt) {
        // A single null or blank argument is enough for 401.
        if (StringUtils.isAnyBlank(username, password, jwt)) {
            throw new AmException("401", "Unauthorisiert");
        }
    }

    /**
     * Loads the konnektor context for the given konnektor id
     *
     * @param konnektorId konnektor id
     * @return konnektor context
     */
    protected KonnektorContext getKonnektorKontext(String konnektorId) {
        return konnektorConfigurationService.getKonnektorContext(konnektorId);
    }

    /**
     * Checks and renews the fd certificate, using the login jwt, based on password
     *
     * @param username    username
     * @param password    password
     * @param jwt         jwt
     * @param konnektorId konnektor id
     */
    protected void renewLoginCertificate(String username, String password, String jwt, String konnektorId) {
        // The supplier ignores the name and secret it is handed and always yields the jwt passed
        // in here.
        renewalService.checkAndRenewCertificate(username, password, getKonnektorKontext(konnektorId), (name, secret) -> jwt);
    }

    /**
     * Checks and renews the fd certificate
     *
     * @param username    username
     * @param password    password
     * @param jwt         jwt
     * @param konnektorId konnektor id
     */
    protected void renewCertificate(String username, String password, String jwt, String konnektorId) {
        renewalService.checkAndRenewCertificate(username, password, getKonnektorKontext(konnektorId), (name, secret) -> jwt);
    }

    protected AccountApi buildLoginAccountClientV23(String username, String jwt, String konnektorId) {
        return accountApiClientFactory.buildAndConfigureClient(username, jwt, konnektorId);
    }

    protected AccountApiV24 buildLoginAccountClientV24(String username, String jwt, String konnektorId) {
        return accountApiClientFactory.buildAndConfigureClientV24(username, jwt, konnektorId);
    }

    protected AccountApi buildAccountClient(String username, String jwt, String konnektorId) {
        return accountApiClientFactory.buildAndConfigureClient(username, jwt, konnektorId);
    }

    protected AccountApiV24 buildAccountClientV24(String username, String jwt, String konnektorId) {
        return accountApiClientFactory.buildAndConfigureClientV24(username, jwt, konnektorId);
    }
}
