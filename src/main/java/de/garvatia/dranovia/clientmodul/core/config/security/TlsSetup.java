package de.garvatia.dranovia.clientmodul.core.config.security;

import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.SSLSocketDecoratorFactory;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.util.be.common.SecureRandomUtil;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse stellt Methoden zur Konfiguration von TLS bereit.
 */
public class TlsSetup {

    private static final Logger LOG = LoggerFactory.getLogger(TlsSetup.class);

    /**
     * Diese Methode richtet die TLS-Konfiguration ein, indem sie die entsprechenden KeyManager und TrustManager erstellt.
     *
     * @param keyManagerService  Das KeyManagerService-Objekt, das für die Verwaltung der KeyManager verantwortlich ist.
     * @param trustManagerService Das TrustManagerService-Objekt, das für die Verwaltung der TrustManager verantwortlich ist.
     * @param partnerType        Der Partnertyp, für den die TLS-Konfiguration erstellt werden soll.
     * @param connectorId        Die Connector-ID, für die die TLS-Konfiguration erstellt werden soll.
     * @param url                Die URL, für die die TLS-Konfiguration erstellt werden soll.
     * @param sendClientCertificate Gibt an, ob ein Client-Zertifikat gesendet werden soll.
     * @return Ein TLSClientParameters-Objekt mit den konfigurierten TLS-Einstellungen.
     * @throws NoSuchAlgorithmException   Wenn kein passender Algorithmus verfügbar ist.
     * @throws KeyManagementException     Wenn ein Fehler beim Erstellen der TLS-Konfiguration auftritt.
     */
    public static TLSClientParameters setupTls(KeyManagerService keyManagerService, TrustManagerService trustManagerService,
                                               TlsPartnerType partnerType, String connectorId, String url, boolean sendClientCertificate)
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance(TlsRestrictions.getSupportedProtocol());

        // Erstelle den TrustManager basierend auf dem Partnertyp und der Connector-ID
        TrustManager[] trustManagers = trustManagerService.getTrustManagers(partnerType, connectorId, extractHostFromUrl(url));

        // Je nachdem, ob ein Client-Zertifikat gesendet werden soll, erstelle den KeyManager
        if (sendClientCertificate) {
            // Verwende den KeyManager aus dem KeyManagerService
            sslContext.init(keyManagerService.getKeyManagers(partnerType).orElse(null), trustManagers, SecureRandomUtil.newInstance());
        } else {
            // Es wird kein KeyManager verwendet
            sslContext.init(null, trustManagers, SecureRandomUtil.newInstance());
        }

        // Erstelle die TLS-Client-Parameter
        TLSClientParameters tlsParams = new TLSClientParameters();
        tlsParams.setDisableCNCheck(true);

        // Verwende den SSL-Socket-Factory-Decorator, um die SSL-Socket-Factory zu dekorieren
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        tlsParams.setSSLSocketFactory(SSLSocketDecoratorFactory.getDecorator(keyManagerService, socketFactory, sendClientCertificate));

        return tlsParams;
    }

    /**
     * Diese Methode extrahiert den Host aus der URL.
     *
     * @param url Die URL, aus der der Host extrahiert werden soll.
     * @return Der Host aus der URL.
     */
    private static String extractHostFromUrl(String url) {
        try {
            URI uri = new URI(url);
            return uri.getHost();
        } catch (URISyntaxException e) {
            LOG.error("Invalid URL syntax: {}", url, e);
        }
        return "";
    }
}
