/*
 * Decides whether the Fachdienst (FD) TLS client key entry held by the key manager must be
 * replaced and, if so, requests a new PKCS12 keystore from the account API and installs its single
 * key and certificate. checkAndRenewCertificate first asks shouldRenewFachdienstzertifikat, which
 * renews when no entry exists, when the certificate has expired, at most once a day for keys that
 * are not NIST-curve ECC, or inside the grace period before expiry. Exceptions during renewal are
 * caught, reported by a DSN error mail over the FD connection when an FD entry exists, and logged
 * instead of rethrown. The nextCertificateCheck field is the only mutable state and throttles the
 * daily renewal of non-NIST keys.
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.am.AmException;
import de.garvatia.dranovia.clientmodul.core.am.account.model.Cert200CreationResponse;
import de.garvatia.dranovia.clientmodul.core.am.account.model.CreateCertParams;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.mail.AutonomousSendMailService;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.util.EccUtils;
import de.garvatia.dranovia.clientmodul.util.be.common.InvalidCurveException;
import de.garvatia.dranovia.clientmodul.util.be.common.PasswordGeneratorUtil;
import de.garvatia.dranovia.clientmodul.util.be.common.SecureRandomUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;
import jakarta.ws.rs.client.ResponseProcessingException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.bouncycastle.tls.TlsFatalAlertReceived;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class FDCertificateRenewalServiceImpl implements FDCertificateRenewalService {

    private static final Logger LOG = LoggerFactory.getLogger(FDCertificateRenewalServiceImpl.class);

    /**
     * UTC time after which a non-NIST certificate triggers another renewal; null means none has
     * been triggered yet, so the first check renews at once.
     */
    private ZonedDateTime nextCertificateCheck = null;

    @Inject
    private KeyManagerService keymanager;

    @Inject
    private CoreConfigurationService config;

    @Inject
    private AccountApiClientFactory apiFactory;

    @Inject
    private AutonomousSendMailService sendMailService;

    @Inject
    private ErrorMailService errorMailService;

    @Inject
    private MailMessageBundle messageBundle;

    @Inject
    private AccountApiClientProducer accountApiClientProducer;

    /**
     * Randomness source for generateAsciiString.
     */
    private SecureRandom random = SecureRandomUtil.newInstance();

    public FDCertificateRenewalServiceImpl() throws NoSuchAlgorithmException {}

    @Override
    public void checkAndRenewCertificate(String username, String password, KonnektorContext konnektorContext, BiFunction<KonnektorContext, String, String> jwtFunction) {
        // When the check says no renewal is needed, the method does nothing and makes no API call.
        if (shouldRenewFachdienstzertifikat()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Das Fachdienstzertifikat muss erneuert werden. Starte Prozess.");

            try {
                // The token is built first and inside the try, so a failure in jwtFunction reaches
                // the catch below and is reported like any other renewal error.
                String jwt = jwtFunction.apply(konnektorContext, username);
                AccountApiClient client = accountApiClientProducer.produce(username);
                // This random password is sent to the account service as the keystore password and
                // is reused below to open the returned store and read its key.
                String storePassword = PasswordGeneratorUtil.generatePassword();
                CreateCertParams request = new CreateCertParams();
                String cn = SystemUtils.getHostName();
                // Falls back to the operating system user name when the host name is null or
                // empty.
                if (StringUtils.isEmpty(cn)) {
                    cn = System.getProperty("user.name");
                }
                // The value is prefixed with "cn=", so host "praxis01" is sent as "cn=praxis01".
                request.setCommonName("cn=" + cn);
                request.setCertPassword(storePassword.getBytes(StandardCharsets.UTF_8));
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Neues Zertifikat wird angefragt");
                Cert200CreationResponse response = client.createCert(username, password, jwt, konnektorContext.getKonnektorId(), request);
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Neues Zertifikat erhalten. Dies wird nun installiert.");
                // The response file is Base64 text; it is decoded to raw PKCS12 bytes and opened
                // with the same generated password.
                KeyStore store = loadStore(Base64.getDecoder().decode(response.getFile().getBytes(StandardCharsets.UTF_8)), storePassword);
                // Exactly one entry is required because the key and certificate lookups below both
                // take the first alias; a store with zero or several entries is rejected and
                // handled by the catch.
                if (store.size() != 1) {
                    throw new Exception("AM hat einen Keystore geliefert, der nicht genau einen Eintrag enthielt");
                }
                // aliases() returns a new enumeration on each call, so with a single entry both
                // lookups get the same alias; a wrong entry type fails the cast and lands in the
                // catch.
                PrivateKey privateKey = (PrivateKey) store.getKey(store.aliases().nextElement(), storePassword.toCharArray());
                X509Certificate certificate = (X509Certificate) store.getCertificate(store.aliases().nextElement());
                // Stores the key with a one-element chain as the FD client entry, which
                // shouldRenewFachdienstzertifikat reads on the next check.
                keymanager.addKonClientCertificate(TlsPartnerType.FD, new KeyStore.PrivateKeyEntry(privateKey, new Certificate[] {certificate}));
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Neues Fachdienstzertifikat mit einer Gültigkeit bis {} wurde installiert", certificate.getNotAfter());
            } catch (Exception e) {
                // Kept in its own try so that a failure while sending the DSN does not skip the
                // error logging that follows.
                try {
                    handleAMException(username, password, konnektorContext.getKonnektorId(), e);
                } catch (Exception ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Beim Senden der DSN ist ein Fehler aufgetreten: {}", ex.getMessage());
                }
                if (e instanceof TlsFatalAlertReceived) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. Vermutlich ist ihr Fachdienstzertifikat ungültig.");
                } else {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Bei der Erneuerung des Fachdienst-Zertifikats ist ein Fehler aufgetreten: {}", e.getMessage());
                }
                LOG.error("Zertifikatserneuerung nicht erfolgreich", e);
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Zertifikatserneuerung nicht erfolgreich: " + e.getMessage());
            }
        }
    }

    /**
     * A ResponseProcessingException with a cause is replaced by that cause, so an AmException
     * raised while processing a response supplies its own error message instead of the wrapper's.
     */
    private void handleAMException(String username, String password, String konnektorId, Exception e) throws MessagingException {
        if (e instanceof ResponseProcessingException && e.getCause() != null) {
            e = (Exception) e.getCause();
        }
        if (e instanceof AmException) {
            maybeSendErrorMail(username, password, konnektorId, ((AmException) e).getErrorMessage());
        } else {
            maybeSendErrorMail(username, password, konnektorId, e.getMessage());
        }
    }

    /**
     * Nothing is sent while no FD entry is installed; otherwise a DSN with error code 4016 and the
     * error text is built for the user and sent through sendEmailViaFD with the same credentials.
     */
    private void maybeSendErrorMail(String username, String password, String connectorId, String error) throws MessagingException {
        if(keymanager.getPrivateKeyEntry(TlsPartnerType.FD).isPresent()) {
            final String subject = messageBundle.kimErrorRenewCertificateTitle();
            LOG.info("Es wird eine Fehlermail für Fehlercode {}, für User {} mit Betreff {} vorbereitet.", KimMailErrorCode.CODE_4016, username, subject);
            final MimeMessage dsnMail = errorMailService.createSendingDsnMessage(username,
                    subject,
                    messageBundle.kimErrorRenewCertificateMessage(error),
                    new KimMailErrorCode[]{KimMailErrorCode.CODE_4016});
            sendMailService.sendEmailViaFD(username, password, connectorId, dsnMail);
        }
    }

    /**
     * Checks run in order: missing entry, expired, non-NIST key once per day, then the grace
     * period; the first check that applies decides.
     */
    private boolean shouldRenewFachdienstzertifikat() {
        Optional<KeyStore.PrivateKeyEntry> pk = keymanager.getPrivateKeyEntry(TlsPartnerType.FD);

        if (pk.isEmpty()) {
            return true;
        }

        X509Certificate certificate = (X509Certificate) pk.get().getCertificate();
        LOG.debug("Prüfe ob Zertifikat bald abläuft. Seriennummer {}, Gültig von {} bis {}", certificate.getSerialNumber(), certificate.getNotBefore(), certificate.getNotAfter());

        if (certificate.getNotAfter().before(new Date())) {
            return true;
        }

        // A non-NIST key renews on the first check, then at most once per day: within that day the
        // stored time is still ahead, so control falls through to the grace-period check.
        if (isNotCertificateECCNIST(certificate)) {
            ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));  // Get current time in UTC as a ZonedDateTime

            // Check if nextCertificateCheck is null or if it is before the current date
            if (nextCertificateCheck == null || nextCertificateCheck.withZoneSameInstant(ZoneId.of("UTC")).isBefore(now)) {
                // Set nextCertificateCheck to 1 day later
                nextCertificateCheck = ZonedDateTime.now(ZoneId.of("UTC")).plusDays(1);

                LOG.debug("RSA / ECC Brainpool-Zertifikat wird erneuert. Setze den Zeitstempel zur nächsten Prüfung auf morgen.");
                return true;
            }
        }

        // Expired certificates have already returned, so this is the time left until notAfter;
        // conversion truncates to whole days, so 20 days and 5 hours gives 20.
        long diffInMillis = Math.abs(new Date().getTime() - certificate.getNotAfter().getTime());
        long diff = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);

        // Karenzzeit vor Zertifikatablauf, standardmäßig 30 Tage
        Duration karenzzeit = config.getKarenzzeitZertifikatablauf();
        // A missing configured grace period defaults to 30 days.
        if(null == karenzzeit) {
            karenzzeit = Duration.ofDays(30);
        }

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Aktuelles Fachdienstzertifikat ist bis {} gültig. Prüfe Gültigkeit mit Karenzzeit von {} Tagen", certificate.getNotAfter(), karenzzeit.toDays());
        // With 30 days of grace, 20 days left renews and 31 days left does not; toDays also
        // truncates, so a configured 36 hours counts as 1 day.
        return diff <= karenzzeit.toDays();
    }

    /**
     * A null or empty password opens the store with an empty char array; any parse failure is
     * wrapped in RuntimeException, which the renewal catch handles.
     */
    private KeyStore loadStore(byte[] file, String storePassword) {
        KeyStore store = null;
        try (InputStream in = new ByteArrayInputStream(file)) {
            store = KeyStore.getInstance("PKCS12");
            store.load(in, StringUtils.isEmpty(storePassword) ? new char[0] : storePassword.toCharArray());
        } catch (Exception e) {
            throw new RuntimeException("Error reading keystore from AM", e);
        }

        return store;
    }

    /**
     * Builds 15 characters, each drawn independently from a 76-character alphabet (26 upper, 26
     * lower, 10 digits, 14 symbols); nothing forces every character class to appear.
     */
    private String generateAsciiString() {
        int length = 15;

        String symbol = "-/.^&*_!@%=+>)";
        String capLetter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String smallLetter = "abcdefghijklmnopqrstuvwxyz";
        String numbers = "0123456789";
        String finalString = capLetter + smallLetter + numbers + symbol;

        char[] password = new char[length];

        for (int i = 0; i < length; i++) {
            password[i] = finalString.charAt(random.nextInt(finalString.length()));
        }

        return new String(password);
    }

    /**
     * Returns true when the public key algorithm is RSA, when EccUtils rejects the
     * curve, or on any other check error. It returns false only when EccUtils accepts the
     * certificate.
     */
    private boolean isNotCertificateECCNIST(X509Certificate x509Certificate) {
        LOG.debug("Prüfe ob Zertifikat ein ECC-Zertifikat mit NIST Kurve ist. Seriennummer {}", x509Certificate.getSerialNumber());
        String keyAlgName = x509Certificate.getPublicKey().getAlgorithm();

        // Matches any algorithm name containing "RSA", not only the exact name.
        if (keyAlgName.contains("RSA")) {
            LOG.debug("Zertifikat ist ein RSA-Zertifikat. Kein NIST ECC Zertifikat und muss erneuert werden.");
            return true;
        }

        try{
            // This call signals rejection by throwing; only the InvalidCurveException path is
            // treated as a normal outcome, other errors are logged as operation errors, but both
            // return true.
            EccUtils.checkIfIsEccAndContainsValidEcNistCurve(x509Certificate);
            LOG.debug("Zertifikat ist ein ECC-Zertifikat mit NIST Kurve.");
            return false;
        } catch (InvalidCurveException e) {
            LOG.debug("Zertifikat ist ein ECC Zertifikat ohne gültige NIST Kurve und muss erneuert werden. Fehler: {}", e.getMessage());

            return true;
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Prüfen des Zertifikats {}: {}", x509Certificate.getSerialNumber(), e.getMessage());
            return true;
        }
    }

    // Getter for nextCertificateCheck
    public ZonedDateTime getNextCertificateCheck() {
        return nextCertificateCheck;
    }

    // Setter for nextCertificateCheck
    public void setNextCertificateCheck(ZonedDateTime nextCertificateCheck) {
        // Setting null or a past time makes the next check of a non-NIST certificate renew at
        // once.
        this.nextCertificateCheck = nextCertificateCheck;
    }
}
