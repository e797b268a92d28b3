/*
 * Fetches service information per mail domain, caches it in an expiring map, and maps the KIM
 * service versions it advertises to an ApiVersion. init must run first: it loads the default
 * version, the version mapping and the cache lifetime from configuration. Failed lookups are
 * cached as empty Optionals; getApiVersion keeps them until expiry, whereas getServiceInformation
 * drops them so the next call retries. Versions are tried newest first through an exact key, a
 * three-segment key and the nearest lower key, and the highest version that maps wins, otherwise
 * the default.
 */
package de.garvatia.dranovia.clientmodul.core.am.serviceinformation;

import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.client.ServiceinfoApi;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.iserviceinformationservice.model.ServiceInformation;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.security.UserContext;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.client.ResponseProcessingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import org.bouncycastle.tls.TlsFatalAlertReceived;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ServiceInformationProviderImpl implements ServiceInformationProvider {

    /**
     * Static and replaced in init by the configured default, so it is shared by all instances and
     * is V23 only until init runs.
     */
    private static ApiVersion defaultApiVersion = ApiVersion.V23;

    private static final Logger LOG = LoggerFactory.getLogger(ServiceInformationProviderImpl.class);

    @Inject
    private CoreConfigurationService coreConfigurationService;

    @Inject
    private UserContext userContext;

    @Inject
    private ServiceInformationApiFactory serviceInformationApiFactory;

    /**
     * Entries expire the configured number of seconds after creation (ExpirationPolicy.CREATED);
     * reading an entry does not extend its life.
     */
    private ExpiringMap<String, Optional<ServiceInformation>> serviceInfoCache;

    private Map<String, ApiVersion> versionMapping;

    @PostConstruct
    public void init() {
        defaultApiVersion = ApiVersion.fromString(coreConfigurationService.getServiceInformationDefaultVersion());

        // Each configured value is converted once at startup; keys stay the raw version strings
        // used for lookups below.
        versionMapping = coreConfigurationService.getServiceInformationVersionMapping().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> ApiVersion.fromString(entry.getValue())));

        serviceInfoCache = ExpiringMap.builder()
                .expirationPolicy(ExpirationPolicy.CREATED)
                .expiration(coreConfigurationService.getServiceInformationCacheTtl().intValue(), TimeUnit.SECONDS)
                .build();
    }

    @Override
    public ApiVersion getApiVersion(String username) {
        final String domain = extractDomainFromUsername(username);

        // Queries only on a cache miss, keyed by domain but using this user's name, so the first
        // user of a domain decides the cached result for all its users until expiry or clearing.
        Optional<ServiceInformation> serviceInfo = serviceInfoCache.computeIfAbsent(domain, d -> queryServiceInformation(username));
        LOG.debug("ServiceInformation für User: {} und Domain: {} abgerufen", username, domain);
        serviceInfo.ifPresent(serviceInformation -> LOG.debug("ServiceInformation: {}", serviceInformation));

        return determineApiVersion(serviceInfo);
    }

    @Override
    public ServiceInformation getServiceInformation(String username) {
        final String domain = extractDomainFromUsername(username);

        Optional<ServiceInformation> serviceInfo = serviceInfoCache.computeIfAbsent(domain, d -> queryServiceInformation(username));
        // Removes only while the entry is still empty, so a lookup that failed is retried next
        // time; callers get null in that case.
        if (serviceInfo.isEmpty()) {
            serviceInfoCache.remove(domain, Optional.empty());
        }
        return serviceInfo.orElse(null);
    }

    @Override
    public void clearCache() {
        serviceInfoCache.clear();
    }

    @Override
    public void clearCacheForDomain(String domain) {
        // The domain must be given exactly as extracted, i.e. the text after the first "@".
        serviceInfoCache.remove(domain);
    }

    private String extractDomainFromUsername(String username) {
        // indexOf finds the first "@", so "a@b@c" yields "b@c"; null or "@"-less names fall back
        // to the configured standard domain.
        if (username != null && username.contains("@")) {
            return username.substring(username.indexOf("@") + 1);
        }
        return coreConfigurationService.getStandardDomain();
    }

    private ApiVersion determineApiVersion(Optional<ServiceInformation> serviceInfo) {
        if (serviceInfo.isPresent()) {
            final String kimServiceVersionsString = serviceInfo.get().getKimServiceVersion();
            if (kimServiceVersionsString == null || kimServiceVersionsString.isBlank()) {
                return defaultApiVersion;
            }

            // Splits on semicolons with optional following whitespace: "1.5.0; 1.4.2-3" gives
            // "1.5.0" and "1.4.2-3".
            String[] versions = kimServiceVersionsString.split(";\\s*");
            List<KimServiceVersionComparable> comparables = sortKimServiceVersions(versions);
            ApiVersion best = null;
            KimServiceVersionComparable bestKey = null;
            for (KimServiceVersionComparable version : comparables) {
                // Direkte Zuordnung
                ApiVersion mapped = versionMapping.get(version.toString());
                // Fallback: passende Major.Minor.Patch-Stufe
                if (mapped == null) {
                    // For "1.5.0-2" the three-segment key is "1.5.0".
                    mapped = versionMapping.get(getMappingKey(version.toString()));
                }
                // Fallback: nächste kleinere Versionsangabe im Mapping
                if (mapped == null) {
                    // Keeps the largest mapping key not above the version: with keys "1.4.0" and
                    // "1.6.0", version "1.5.3" maps via "1.4.0". A key without digits makes parse
                    // throw here, and that exception leaves determineApiVersion.
                    KimServiceVersionComparable bestLower = null;
                    ApiVersion bestLowerApi = null;
                    for (Map.Entry<String, ApiVersion> entry : versionMapping.entrySet()) {
                        KimServiceVersionComparable entryKey = KimServiceVersionComparable.parse(entry.getKey());
                        if (entryKey.compareTo(version) <= 0) {
                            if (bestLower == null || entryKey.compareTo(bestLower) > 0) {
                                bestLower = entryKey;
                                bestLowerApi = entry.getValue();
                            }
                        }
                    }
                    mapped = bestLowerApi;
                }
                // Pick höchste passende
                if (mapped != null && (bestKey == null || version.compareTo(bestKey) > 0)) {
                    best = mapped;
                    bestKey = version;
                }
            }
            if (best != null) {
                return best;
            }
        }
        // Reached with no service information, a blank version field, or no version that maps.
        return defaultApiVersion;
    }

    private String getMappingKey(String version) {
        KimServiceVersionComparable comparable = KimServiceVersionComparable.parse(version);
        List<Integer> segments = comparable.getSegments();

        StringBuilder key = new StringBuilder();
        for (int i = 0; i < Math.min(3, segments.size()); i++) {
            if (i > 0) {
                key.append(".");
            }
            key.append(segments.get(i));
        }
        return key.toString();
    }

    private List<KimServiceVersionComparable> sortKimServiceVersions(String[] versions) {
        List<KimServiceVersionComparable> comparables = new ArrayList<>();
        for (String version : versions) {
            // Empty pieces, such as after a trailing ";", are skipped, and pieces without digits
            // are dropped with a trace log.
            if (!version.isEmpty()) {
                try {
                    comparables.add(KimServiceVersionComparable.parse(version));
                }
                catch (IllegalArgumentException e) {
                    LOG.trace("Ignoriere ungueltige KIM Versionsangabe: {}", version);
                }
            }
        }
        // The reversed comparator sorts descending, highest version first.
        comparables.sort((a, b) -> b.compareTo(a));
        return comparables;
    }

    private Optional<ServiceInformation> queryServiceInformation(String username) {
        try {
            LOG.debug("Abfrage der ServiceInformation für User: {} und KonnektorId: {}", username, userContext.getKonnektorId());
            ServiceinfoApi client = serviceInformationApiFactory.buildAndConfigureClient(username, userContext.getKonnektorId());
            // A null response body becomes an empty Optional, like any failure below.
            return Optional.ofNullable(client.getServiceInformation());
        }
        catch (ResponseProcessingException e) {
            LOG.error("Service Informationen konnte nicht abgefragt werden", e);
        }
        catch (RuntimeException e) {
            // A TLS fatal alert as cause gets an operations log message instead of a stack trace.
            if (e.getCause() instanceof TlsFatalAlertReceived) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. Vermutlich ist ihr Fachdienstzertifikat ungültig.");
            }
            else {
                LOG.error("RuntimeException while retrieving service information", e);
            }
        }
        catch (Exception e) {
            LOG.error("Unexpected error while retrieving service information", e);
        }
        return Optional.empty();
    }
}
