/*
 * Serves connector service endpoints from a per-connector cache of service directories fetched
 * through ConnectorSdsClient. Each lookup first obtains the directory via getConnectorServices,
 * which fetches when the connector has no entry or the shared expiry time has passed. It then
 * hands the directory to ConnectorServicesFilterService together with the accepted versions from
 * versionMap. ECC support is computed once per connector and cached separately; all cache access
 * runs under one lock, and clearCache empties both caches.
 */
package de.garvatia.dranovia.clientmodul.core.dvd;

import de.garvatia.dranovia.clientmodul.core.config.ConfigChangeEvent;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.time.ClockProducer;
import de.dranovia.ws._int.version.productinformation.v1.ProductInformation;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7_4.AuthSignatureService;
import de.dranovia.ws.conn.cardservice.wsdl.v8_1.CardService;
import de.dranovia.ws.conn.certificateservice.wsdl.v6_0.CertificateService;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6_1.EncryptionService;
import de.dranovia.ws.conn.eventservice.wsdl.v7_2.EventService;
import de.dranovia.ws.conn.servicedirectory.v3.ConnectorServices;
import de.dranovia.ws.conn.serviceinformation.v2.EndpointType;
import de.dranovia.ws.conn.serviceinformation.v2.VersionType;
import de.dranovia.ws.conn.signatureservice.wsdl.v7_4.SignatureService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implementierung von {@link KonnektorEndpointService} */
@ApplicationScoped
@SuppressWarnings("PMD.UseConcurrentHashMap")
public class KonnektorEndpointServiceImpl implements KonnektorEndpointService {

    private static final Logger LOG = LoggerFactory.getLogger(KonnektorEndpointServiceImpl.class);

    /**
     * ECC support requires the signature service at or above this version and the encryption
     * service at or above the next one.
     */
    private static final String MIN_SIGNATURE_SERVICE_VERSION_FOR_ECC = "7.4.1";

    private static final String MIN_ENCRYPTION_SERVICE_VERSION_FOR_ECC = "6.1.1";

    @Inject private KonnektorConfigurationService konnektorConfigurationService;

    @Inject private ConnectorSdsClient factory;

    @Inject private ConnectorServicesFilterService connectorServicesFilterService;

    @Inject private ClockProducer clockProducer;

    /**
     * Guards both cache maps and validUntil; Java monitors are reentrant, so
     * konnektorSupportsEccEncryption can call getConnectorServices while holding it.
     */
    private final Object lock = new Object();

    /**
     * Accepted version strings per service QName; filled in the constructor and only read
     * afterwards, and its keys are the set checked by areAllServicesAvailable.
     */
    private final Map<QName, List<String>> versionMap;

    private Map<String, ConnectorServices> cachedConnectorServices = new HashMap<>();

    private Map<String, Boolean> cachedKonnektorEccSupport = new HashMap<>();

    /**
     * One expiry time shared by all connector IDs; a fetch for any connector moves it forward, and
     * null means nothing has been fetched yet.
     */
    private OffsetDateTime validUntil;

    /** Konstruktor. */
    public KonnektorEndpointServiceImpl() {
        versionMap = new HashMap<>();
        versionMap.put(
                AuthSignatureService.SERVICE,
                Arrays.asList(
                        "7.4.0", "7.4.1"));
        versionMap.put(CardService.SERVICE, Collections.singletonList("8.1.2"));
        versionMap.put(
                CertificateService.SERVICE,
                Arrays.asList(
                        "6.0.0", "6.0.1"));
        versionMap.put(
                EncryptionService.SERVICE,
                Arrays.asList("6.1.0", "6.1.1"));
        versionMap.put(EventService.SERVICE, Collections.singletonList("7.2.0"));
        versionMap.put(
                SignatureService.SERVICE,
                Arrays.asList("7.4.0", "7.4.1"));
    }

    /**
     * Holt Informationen über die verfügbaren Services des Konnektors mit der angegebenen ID aus dem
     * Leistungsverzeichnis.
     *
     * @param konnektorId ID des Konnektors.
     * @return Liste der verfügbaren Services des angegebenen Konnektors.
     */
    public ConnectorServices getConnectorServices(final String konnektorId) {
        // Example with a TTL of 10 minutes: fetching connector A at 12:00 sets validUntil to
        // 12:10. Fetching connector B at 12:05 moves it to 12:15, so A's entry is served until
        // then, and after 12:15 the next call for either connector refetches. If the fetch throws,
        // cache and expiry stay unchanged and the exception propagates.
        synchronized (lock) {
            final OffsetDateTime now = OffsetDateTime.now(clockProducer.getClock());
            final boolean isCacheTimeout = validUntil != null && validUntil.isBefore(now);
            if (!cachedConnectorServices.containsKey(konnektorId) || isCacheTimeout) {
                final ConnectorServices connectorServices =
                        factory.retrieveConnectorServices(konnektorId);

                cachedConnectorServices.put(konnektorId, connectorServices);
                validUntil = now.plus(konnektorConfigurationService.getKonnektorDvdCacheMaxTtl());
                LOG.debug("Cache valid until {}", validUntil);
                return connectorServices;
            }

            return cachedConnectorServices.get(konnektorId);
        }
    }

    @Override
    public void clearCache() {
        synchronized (lock) {
            // Fresh maps replace the old ones; validUntil is left as it is, since a missing key
            // alone forces a fetch on the next call.
            cachedConnectorServices = new HashMap<>();
            cachedKonnektorEccSupport = new HashMap<>();
        }
    }

    /**
     * Ermittelt die zu verwendende Instanz des angefragten Service.
     *
     * @param serviceName Name des Service, welcher zurückgegeben werden soll.
     * @param konnektorId die Id des Konnektors.
     * @return Version des Services des angegebenen Konnektors.
     */
    public VersionType findVersionOfService(final QName serviceName, String konnektorId) {
        ConnectorServices connectorServices = getConnectorServices(konnektorId);
        // The accepted versions come from versionMap; the filter throws DvdException if the
        // connector offers none of them.
        return connectorServicesFilterService.findVersionOfService(
                serviceName, versionMap.get(serviceName), connectorServices);
    }

    /**
     * Ermittelt die URL für den ersten gefundenen Dienstendpunkt.
     *
     * @param serviceName Name des Dienstes, für den die Endpunkt-URL ermittelt werden soll
     * @param konnektorId die Id des Konnektors.
     * @return die ermittelte Dienstendpunkt-URL; wird keine passende Version gefunden, wird eine
     *     {@link DvdException} geworfen
     */
    @Override
    public String determineServiceUrl(final QName serviceName, final String konnektorId) {
        VersionType serviceVersion = findVersionOfService(serviceName, konnektorId);
        // Only the TLS endpoint of the chosen version is used.
        EndpointType endpoint = serviceVersion.getEndpointTLS();
        String url = endpoint.getLocation();
        LOG.debug(
                "Using URL {} for service '{}' in version {}",
                url,
                serviceName.getLocalPart(),
                serviceVersion.getVersion());
        return url;
    }

    @Override
    public boolean konnektorSupportsEccEncryption(String konnektorId) {
        synchronized (lock) {
            // The cached result is kept until clearCache, even when the directory itself is
            // refetched after expiry. The && skips the encryption check when the signature check
            // is false, and a service missing from the directory throws DvdException from the
            // filter rather than yielding false.
            if (!cachedKonnektorEccSupport.containsKey(konnektorId)) {
                ConnectorServices connectorServices = getConnectorServices(konnektorId);
                boolean eccSupport =
                        connectorServicesFilterService.versionOfServiceIsAtLeast(
                                        SignatureService.SERVICE,
                                        MIN_SIGNATURE_SERVICE_VERSION_FOR_ECC,
                                        connectorServices)
                                && connectorServicesFilterService.versionOfServiceIsAtLeast(
                                        EncryptionService.SERVICE,
                                        MIN_ENCRYPTION_SERVICE_VERSION_FOR_ECC,
                                        connectorServices);
                cachedKonnektorEccSupport.put(konnektorId, eccSupport);
                return eccSupport;
            }
            return cachedKonnektorEccSupport.get(konnektorId);
        }
    }

    void onConfigPropertyChangedEvent(@Observes ConfigChangeEvent configChangeEvent) {
    }

    @Override
    public boolean areAllServicesAvailable(String konnektorId) {
        // allMatch stops at the first of the six services without an accepted version; each check
        // reads the cached directory, fetching it if needed.
        return versionMap.keySet().stream().allMatch(service -> hasVersionOfService(service, konnektorId));
    }

    private boolean hasVersionOfService(QName serviceName, String konnektorId) {
        // This fetch stays outside the try, so connection and parse failures still propagate as
        // DvdException instead of becoming false.
        final ConnectorServices connectorServices = getConnectorServices(konnektorId);

        try {
            // The filter's DvdException for a missing service or missing accepted version is
            // turned into false here.
            return (connectorServicesFilterService.findVersionOfService(serviceName, versionMap.get(serviceName), connectorServices) != null);
        } catch (DvdException e) {
            return false;
        }
    }

    @Override
    public ProductInformation getProductInformation(final String konnektorId) {
        // Triggers a fetch when the directory is not cached or has expired.
        return getConnectorServices(konnektorId).getProductInformation();
    }
}
