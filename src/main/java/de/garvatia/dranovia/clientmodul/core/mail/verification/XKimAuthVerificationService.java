/*
 * Checks the X-KIM-Auth JWT of a mail and collects every failed check into one result. The header
 * lists, the token equality and the sender address are checked first, and each of these fails
 * fast. After that the token is decoded and checked in turn for audience, validity start,
 * signature, mailsender, the Telematik-ID mapping of its certificate and the certificate's
 * validity at the Konnektor. These later checks do not stop at the first failure. Each failure
 * goes through addAuthFailure, and the collected sets are copied into an
 * XKimAuthVerificationResult.
 */
package de.garvatia.dranovia.clientmodul.core.mail.verification;

import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorService;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.jwt.JwtService;
import de.garvatia.dranovia.clientmodul.core.jwt.model.CannotParseJwtException;
import de.garvatia.dranovia.clientmodul.core.jwt.model.Jwt;
import de.garvatia.dranovia.clientmodul.core.mail.model.XKimAuthVerificationResult;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.vzd.VzdCertificateVerificationService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class XKimAuthVerificationService {

    /**
     * The token's audience list must contain this value, or the audience check fails.
     */
    private static final String MAIL_AUDIENCE = "I_Message_Service";
    private static final Logger LOG = LoggerFactory.getLogger(XKimAuthVerificationService.class);

    @Inject
    private JwtService jwtService;
    @Inject
    private VzdCertificateVerificationService vzdCertificateVerificationService;
    @Inject
    private KonnektorService konnektorService;


    /**
     * Prüft state und Signatur des JWT im X-KIM-Auth-Header.
     *
     * @param fromAddress          Absenderadresse, um gegen mailsender zu prüfen
     */
    public XKimAuthVerificationResult verifyXKimAuthSignature(List<String> outerXKimAuthHeaders, List<String> innerXKimAuthHeaders, String fromAddress, KonnektorContext ctx) {
        // Insertion-ordered sets drop repeats. Three failing checks that all add CODE_4014 leave
        // one CODE_4014 and one FAILED_X_KIM_AUTH_VALIDATION.
        Set<IntegrityCheckResult> integrityCheckResults = new LinkedHashSet<>();
        Set<KimMailErrorCode> errorCodes = new LinkedHashSet<>();

        LOG.debug("Validiere X-KIM-AUTH-Header");
        // Without both lists nothing can be compared, so the method returns a single failure at
        // once.
        if (outerXKimAuthHeaders == null || innerXKimAuthHeaders == null) {
            addAuthFailure(integrityCheckResults, errorCodes, KimMailErrorCode.CODE_4014);
            LOG.error("X-KIM-Auth-Header ungültig: Headerliste der inneren oder äußeren Nachricht fehlt");
            return buildXKimAuthVerificationResult(integrityCheckResults, errorCodes);
        }
        // Exactly one header is required on each side. Zero or two headers on either side is
        // rejected before any token is read.
        if (outerXKimAuthHeaders.size() != 1 || innerXKimAuthHeaders.size() != 1) {
            addAuthFailure(integrityCheckResults, errorCodes, KimMailErrorCode.CODE_4014);
            LOG.error("X-KIM-Auth-Header ungültig: Erwartet wird genau ein Header in innerer und äußerer Nachricht, gefunden: außen={}, innen={}",
                    outerXKimAuthHeaders.size(), innerXKimAuthHeaders.size());
            return buildXKimAuthVerificationResult(integrityCheckResults, errorCodes);
        }
        String outerToken = outerXKimAuthHeaders.getFirst();
        String innerToken = innerXKimAuthHeaders.getFirst();
        // Checking fromAddress for null here means the later equalsIgnoreCase call on it cannot
        // hit null. Because the tokens must be equal, decoding only the inner one is enough.
        if (outerToken == null || innerToken == null || fromAddress == null || !outerToken.equals(innerToken)) {
            addAuthFailure(integrityCheckResults, errorCodes, KimMailErrorCode.CODE_4014);
            LOG.error("X-KIM-Auth-Header ungültig: Token oder Absender-Adresse fehlen oder die Token der inneren und äußeren Nachricht stimmen nicht überein");
            return buildXKimAuthVerificationResult(integrityCheckResults, errorCodes);
        }
        try {
            Jwt xKimAuthToken = Jwt.decode(innerToken);
            // A token counts as not yet valid when its begin of validity in epoch seconds is later
            // than now. For example, 1000 against a current 999 fails.
            if (xKimAuthToken.getBody().getAudience() == null
                    || !xKimAuthToken.getBody().getAudience().contains(MAIL_AUDIENCE)
                    || xKimAuthToken.getBody().getBeginOfValidityAsUnixTimestamp() > Instant.now().getEpochSecond()) {
                LOG.debug("X-KIM-Auth-Token ungültig: Audience ist falsch oder Token ist noch nicht gültig. Audience: {}, nbf: {}, jetzt: {}",
                        xKimAuthToken.getBody().getAudience(), xKimAuthToken.getBody().getBeginOfValidityAsUnixTimestamp(), Instant.now().getEpochSecond());
                addAuthFailure(integrityCheckResults, errorCodes, KimMailErrorCode.CODE_4014);
            }

            // This is the only check that records CODE_4015. Every other failure records
            // CODE_4014.
            boolean tokenValid = jwtService.isTokenValid(innerToken);
            if (!tokenValid) {
                LOG.debug("X-KIM-Auth-Token ungültig: Token-Signatur konnte nicht validiert werden");
                addAuthFailure(integrityCheckResults, errorCodes, KimMailErrorCode.CODE_4015);
            }

            // The comparison ignores case. A null mailsender in the token makes equalsIgnoreCase
            // return false and records a failure.
            if (!fromAddress.equalsIgnoreCase(xKimAuthToken.getBody().getMailsender())) {
                LOG.debug("X-KIM-Auth-Token ungültig: Absender-Adresse aus Token stimmt nicht mit From-Header überein. Absender: {}, From: {}", xKimAuthToken.getBody().getMailsender(), fromAddress);
                addAuthFailure(integrityCheckResults, errorCodes, KimMailErrorCode.CODE_4014);
            }

            // The certificate comes from the JWT header. If parsing throws a RuntimeException, the
            // catch below records a failure and the two certificate checks are skipped.
            X509Certificate tokenCertificate = jwtService.parseCertificate(xKimAuthToken.getHeader().getCertificate());
            if (!isTelematikIdMatchingCertificate(fromAddress, tokenCertificate)) {
                LOG.debug("X-KIM-Auth-Token ungültig: Telematik-ID aus Token-Zertifikat passt nicht zur VZD-Zuordnung der Absender-Adresse {}", fromAddress);
                addAuthFailure(integrityCheckResults, errorCodes, KimMailErrorCode.CODE_4014);
            }

            // Validity is checked at the current time through the given Konnektor context.
            if (!konnektorService.certificateIsValid(ctx, tokenCertificate, Instant.now())) {
                LOG.debug("X-KIM-Auth-Token ungültig: Token-Zertifikat konnte über VerifyCertificate nicht validiert werden");
                addAuthFailure(integrityCheckResults, errorCodes, KimMailErrorCode.CODE_4014);
            }
        } catch (CannotParseJwtException | RuntimeException e) {
            LOG.error("X-KIM-Auth-Token konnte nicht gelesen oder verarbeitet werden: {}", e.getMessage());
            addAuthFailure(integrityCheckResults, errorCodes, KimMailErrorCode.CODE_4014);
        }
        LOG.debug("X-KIM-Auth-Prüfung abgeschlossen mit Ergebnissen: {} & KIM-Fehlercodes: {}", integrityCheckResults, errorCodes);
        return buildXKimAuthVerificationResult(integrityCheckResults, errorCodes);
    }

    /**
     * Delegates the sender-to-certificate Telematik-ID comparison to the VZD certificate service.
     */
    public boolean isTelematikIdMatchingCertificate(String from, X509Certificate certificate) {
        return vzdCertificateVerificationService.isTelematikIdMatchingCertificate(from, certificate);
    }

    /**
     * Every failure adds the same integrity result, so the integrity set holds at most that one
     * entry. Only the error code differs between calls.
     */
    private void addAuthFailure(Set<IntegrityCheckResult> integrityCheckResults, Set<KimMailErrorCode> errorCodes, KimMailErrorCode errorCode) {
        integrityCheckResults.add(IntegrityCheckResult.FAILED_X_KIM_AUTH_VALIDATION);
        errorCodes.add(errorCode);
    }

    /**
     * Copies both sets into new lists, which keep the order in which the failures were first
     * recorded.
     */
    private XKimAuthVerificationResult buildXKimAuthVerificationResult(Set<IntegrityCheckResult> integrityCheckResults, Set<KimMailErrorCode> errorCodes) {
        return new XKimAuthVerificationResult(new ArrayList<>(integrityCheckResults), new ArrayList<>(errorCodes));
    }
}
