package de.garvatia.dranovia.clientmodul.core.util;

import de.garvatia.dranovia.clientmodul.core.crypto.EncryptionCertificateService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorCertificateService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorEventService;
import de.garvatia.dranovia.clientmodul.core.dto.CardDto;
import de.garvatia.dranovia.clientmodul.core.dto.CardType;
import de.garvatia.dranovia.clientmodul.core.dto.CertificateReference;
import de.garvatia.dranovia.clientmodul.core.dto.Crypt;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.exception.KonnektorClientException;
import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;

import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementierungsklasse für den Dienst, welcher zu einem Benutzer (Mailadresse) die Telematik-ID aus den VZD-Zertifikaten ermittelt.
 * Anschließend wird auf den Karten des Konnektors (zuerst SMC-B, dann HBA) nach einem AUT-Zertifikat (RSA oder ECC) gesucht,
 * welches diese Telematik-ID enthält.
 */
@ApplicationScoped
public class SearchCardServiceImpl implements SearchCardService {

    private static final Logger LOG = LoggerFactory.getLogger(SearchCardServiceImpl.class);
    /**
     * Compared case-insensitively as text against certificate.toString(), so it only matches if
     * the provider prints the OID in this form.
     */
    private static final String OID_HBA = "ObjectIdentifier(1.2.276.0.76.4.74)";

    @Inject
    private ContextControl ctxControl;

    @Inject
    private KonnektorEventService konnektorEventService;

    @Inject
    private KonnektorCertificateService konnektorCertificateService;

    @Inject
    private EncryptionCertificateService encryptionCertificateService;

    @Override
    public CardDto searchCardWithTelematikIdForUsername(String username, KonnektorContext ctx) throws HbaUnsupportedException {
        ContextType contextType = createContextType(ctx);

        // Liste der VZD-Zertifikate laden
        ctxControl.startContext(RequestScoped.class);
        List<X509Certificate> userCertificates = encryptionCertificateService.getCertificates(username, Instant.now(), ctx.getKonnektorId());

        // Aus der Liste der VZD-Zertifikate wird zunächst die Liste der Telematik-IDs gebildet.
        List<String> userTelematikIds = userCertificates.stream()
                .map(this::getTelematikId)
                .filter(Objects::nonNull)
                .map(StringUtils::lowerCase)
                // Nach dem Mapping entstehen Duplikate, diese werden entfernt, um Mehrfachprüfungen zu vermeiden.
                .distinct()
                .collect(Collectors.toList());

        // Wenn keine Telematik-ID im VZD gefunden wurde, wird eine IllegalStateException geworfen
        if (userTelematikIds == null || userTelematikIds.isEmpty()) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Keine Telematik-ID für {} im VZD gefunden", username);
            throw new IllegalStateException("Es wurde kein Zertifikat für den Benutzer im VZD gefunden");
        }
        // Wenn mehr als 1 TelematikID im VZD gefunden wurde, wird eine IllegalStateException geworfen
        else {
            // Past this check the list holds exactly one Telematik-ID, which both card searches
            // use.
            if (userTelematikIds.size() > 1) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Für {} wurden {} Telematik-IDs im VZD gefunden: {}", username, userTelematikIds.size(), String.join(", ", userTelematikIds));
                throw new IllegalStateException("Für die Mailadresse "+username+" wurden mehrere Telematik-IDs im VZD gefunden: "+String.join(", ", userTelematikIds));

            }
            LogTool.logOperation(LogTool.LogSeverity.INFO, "{} Telematik-ID(s) für {} im VZD gefunden. Suche passende Karte", userTelematikIds.size(), username);
            LOG.debug("Für die Email {} wurden folgende Telematik-IDs im VZD gefunden: {}", username, String.join(", ", userTelematikIds));
            // Only the first VZD certificate is checked for the HBA OID.
            checkCertificateForHBAEnc(userCertificates.get(0), ctx);
        }

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Suche Karte für gefundene(n) Telematik-ID(s)");

        // Prüft zunächst, ob sich eine SMC-B mit der Telematik-ID am Konnektor befindet
        CardDto card = searchForTelematikId(contextType, ctx.getKonnektorId(), userTelematikIds, CardType.SMC_B);

        // Wenn keine SMC-B gefunden wurde, wird noch nach einer HBA gesucht
        if (card == null) {
            card = searchForTelematikId(contextType, ctx.getKonnektorId(), userTelematikIds, CardType.HBA);
        }

        // Wenn SMC-B und HBA nicht gefunden wurden, wird eine IllegalStateException geworfen
        if (card == null) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Keine Karte für die Migration der KIM-Version gefunden");
            throw new IllegalStateException("Keine Karte für die Telematik-ID(s) " + String.join(", ", userTelematikIds) + " gefunden");
        }
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Für die Telematik-ID(s) {} wird die Karte mit dem Handle {} genutzt", String.join(", ", userTelematikIds), card.getCardHandle());
        return card;
    }

    private void checkCertificateForHBAEnc(X509Certificate certificate, KonnektorContext context) throws HbaUnsupportedException {
        // An HBA certificate requires a user ID in the context; otherwise the call is rejected.
        if (Strings.CI.contains(certificate.toString(), OID_HBA) && StringUtils.isEmpty(context.getUserId())) {
            throw new HbaUnsupportedException("Aufruf erfolgte mit einem HBA jedoch war die User-ID im Kontext nicht gefüllt");
        }
    }

    /**
     * Sucht auf den auf dem Konnektor vorhandenen Karten nach einem der übergebenen Telematik-IDs.
     * Es wird jeweils über alle Karten vom geforderten Kartentyp iteriert und deren Zertifikat (RSA oder ECC) ausgelesen
     * und die Telematik-ID extrahiert.
     * Wurde die Telematik-ID gefunden, wird die jeweilige Karte zurückgegeben.
     *
     * @param contextType        Konnektor-Kontext
     * @param konnektorId        ID des Konnektors, auf welchem die Karte gesucht wird.
     *                           Mandant-ID, Clientsystem-ID, Workplace-ID und User-ID werden aus dem Kontext abgeleitet
     * @param userTelematikIds   Telematik-IDs des Benutzers aus den VZD-Zertifikaten
     * @param searchType         zu suchender Kartentyp (SMC-B oder HBA)
     * @return CardDto der Karte, welche das zur vzd-Zertifikat passende Zertifikat enthält - <code>null</code>, wenn keine passende Karte gefunden wurde.
     */
    private CardDto searchForTelematikId(ContextType contextType, String konnektorId, List<String> userTelematikIds, CardType searchType) {

        // Karten des geforderten Kartentyps am Konnektor
        List<CardDto> allcards = konnektorEventService.listCards(contextType, searchType, konnektorId);
        LOG.debug("{} {}s gefunden", allcards.size(), searchType.name());

        for (CardDto card : allcards) {
            // The RSA AUT certificate is tried first, ECC only when the RSA read gives null.
            byte[] authCert = readCardCertificate(contextType, konnektorId, card.getCardHandle(), Crypt.RSA);
            if (authCert == null) {
                authCert = readCardCertificate(contextType, konnektorId, card.getCardHandle(), Crypt.ECC);
            }
            if (authCert == null) {
                LOG.debug("Für die Karte {} konnte kein Zertifikat geladen werden.", card.getCardHandle());
                continue;
            }

            X509Certificate cert = CertificateUtils.readCertificateFromBytes(authCert);
            String telematikId = getTelematikId(cert);

            if (telematikId == null) {
                LOG.debug("Aus dem Zertifikat {} konnte keine Telematik-ID ausgelesen werden", cert.getSerialNumber());
                continue;
            }
            LOG.debug("{} gefunden mit Telematik-ID {}", searchType.name(), telematikId);

            // Vergleich ohne Beachtung der Groß-/Kleinschreibung
            if (userTelematikIds.contains(StringUtils.lowerCase(telematikId))) {
                LOG.debug("Für die Telematik-ID {} wurde die {} mit CardHandle {} gefunden", telematikId, searchType.name(), card.getCardHandle());
                return card;
            }
            LOG.debug("{} mit Telematik-ID {} passt nicht. Versuche es mit der nächsten Karte", searchType.name(), telematikId);
        }
        return null;
    }

    /**
     * Any extraction error becomes null, which callers treat as "no Telematik-ID".
     */
    private String getTelematikId(X509Certificate cert) {
        try {
            return CertificateUtils.extractTelematikID(cert);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] readCardCertificate(ContextType contextType, String konnektorId, String cardHandle, Crypt crypt) {
        try {
            return konnektorCertificateService.readCardCertificate(contextType, cardHandle, CertificateReference.C_AUT, crypt, konnektorId);
        } catch (KonnektorClientException ex) {
            // Konnektor client errors are logged and turned into null so the caller can try ECC or
            // move to the next card; other exceptions propagate.
            LOG.error("Fehler beim Abrufen des {} AUT-Zertifikats der Karte {} mit Kontext {}", crypt, cardHandle, ToStringBuilder.reflectionToString(contextType), ex);
            return null;
        }
    }

    /**
     * Copies the client system, mandant, workplace and user IDs from the KonnektorContext.
     */
    private ContextType createContextType(KonnektorContext ctx) {
        ContextType contextType = new ContextType();
        contextType.setClientSystemId(ctx.getClientSystemId());
        contextType.setMandantId(ctx.getMandantId());
        contextType.setWorkplaceId(ctx.getWorkplaceId());
        contextType.setUserId(ctx.getUserId());

        return contextType;
    }

    /**
     * Unchecked, but named in throws clauses so callers see it.
     */
    public static class HbaUnsupportedException extends RuntimeException {
        public HbaUnsupportedException(String message) {
            super(message);
        }
    }
}
