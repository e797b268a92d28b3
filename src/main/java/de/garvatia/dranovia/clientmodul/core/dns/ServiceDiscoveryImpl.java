/*
 * Resolves service endpoints for an email address's domain through DNS and caches the answers. The
 * KAS and account manager lookups combine SRV and TXT records into an https URL; the POP3 and SMTP
 * lookups return the first SRV record; and a PTR lookup on the configured standard domain lists
 * account managers. Each query first checks an expiring cache keyed by domain and connector id,
 * then a configured host:port override, and only then DNS. DNS servers are tried in a fixed order:
 * additional configured servers, the given connector's host, the standard connector's host, then
 * every configured connector, stopping at the first non-empty answer.
 */
package de.garvatia.dranovia.clientmodul.core.dns;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationService;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import org.apache.commons.lang3.StringUtils;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

import static java.util.Arrays.asList;
import static java.util.Arrays.stream;
import static org.apache.commons.lang3.StringUtils.contains;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.removeEnd;

/**
 * As a ConfigurationService it also lets the configuration layer recognise and check the four
 * override keys.
 */
@ApplicationScoped
public class ServiceDiscoveryImpl implements ServiceDiscovery, ConfigurationService {

    /**
     * Each override key holds host:port; when set, it replaces DNS for that service for every
     * email domain.
     */
    static final String OVERRIDE_KAS = "clientmodul.servicediscovery.override.kas";

    static final String OVERRIDE_POP3 = "clientmodul.servicediscovery.override.pop3";

    static final String OVERRIDE_SMTP = "clientmodul.servicediscovery.override.smtp";

    static final String OVERRIDE_ACCOUNT_MANAGER = "clientmodul.servicediscovery.override.am";

    static final int DEFAULT_CACHE_TTL_SECONDS = 300; // 5min

    /**
     * Separates host and port, both in override values and in the URLs built here.
     */
    static final String DOUBLEDOT = ":";
    static final String SEPARATOR = ".";
    /**
     * Query names are built as label, PROTOCOL, domain and a trailing dot, for example
     * _kas._tcp.example.org. The final dot makes the name absolute.
     */
    static final String PROTOCOL = "_tcp";
    static final String POP3 = "_fdkimpop";
    static final String SMTP = "_fdkimsmtp";
    static final String ACCOUNT_MANAGER = "_accmgr";
    static final String KAS = "_kas";

    // caches
    private Map<String, String> kasServerCache;
    /**
     * Keys have the form "domain|connectorId", and only non-null results are stored, so a failed
     * lookup is retried on the next call.
     */
    private Map<String, DnsRecord> pop3ServerCache;
    private Map<String, DnsRecord> smtpServerCache;
    private Map<String, String> accountManagerCache;
    /**
     * Keyed by the configured standard domain plus connector id; each value is the whole PTR
     * result list, handed out to every caller.
     */
    private Map<String, List<DnsRecord>> allTiAccountManagersCache;

    @Inject
    private CmConfigService cmConfigService;

    @Inject
    private CoreConfigurationService coreConfigurationService;

    @PostConstruct
    public void initCache() {
        // A configured TTL of 0 or less falls back to 300 seconds.
        int ttl = coreConfigurationService.getServiceDiscoveryTtlSeconds();
        // Each service gets its own map, but all five share the same TTL.
        kasServerCache = createCache(ttl > 0 ? ttl : DEFAULT_CACHE_TTL_SECONDS);
        pop3ServerCache = createCache(ttl > 0 ? ttl : DEFAULT_CACHE_TTL_SECONDS);
        smtpServerCache = createCache(ttl > 0 ? ttl : DEFAULT_CACHE_TTL_SECONDS);
        accountManagerCache = createCache(ttl > 0 ? ttl : DEFAULT_CACHE_TTL_SECONDS);
        allTiAccountManagersCache = createCache(ttl > 0 ? ttl : DEFAULT_CACHE_TTL_SECONDS);
    }

    /**
     * With ExpirationPolicy.CREATED an entry expires cacheTtl seconds after it is put, and reads
     * do not extend it.
     */
    private <V> Map<String, V> createCache(int cacheTtl) {
        return ExpiringMap.builder().expiration(cacheTtl, TimeUnit.SECONDS).expirationPolicy(ExpirationPolicy.CREATED)
                .variableExpiration().build();
    }

    @Override
    public String lookUpKasServer(String email, String connectorId) {
        String domain = getDomainFromEmail(email);
        String cacheKey = domain + "|" + connectorId;

        // check if we already consulted dns before for a value
        String cachedValue = kasServerCache.get(cacheKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        // no value in cache --> try looking up KAS url
        String result;
        Optional<List<DnsRecord>> records = getOverride(OVERRIDE_KAS);
        if (records.isEmpty()) {
            // With no override, the SRV record supplies host and port and the TXT record supplies
            // the path, both queried under _kas._tcp.<domain>.
            result = buildWebserverUrl(lookupWebserver(KAS + SEPARATOR + PROTOCOL + SEPARATOR + domain + SEPARATOR, connectorId));
        } else {
            // An override yields a single SRV record and no TXT record, so the URL has no path.
            result = buildWebserverUrl(records.get());
        }
        // save value to cache
        if (result != null) {
            // A null result, meaning no SRV record was found, is not cached.
            kasServerCache.put(cacheKey, result);
        }
        return result;
    }

    /**
     * Strips the trailing root dot from the SRV target, e.g. "pop.example.org." becomes
     * "pop.example.org"; null when nothing was found.
     */
    public String getPop3ServerAddress(String email, String connectorId) {
        DnsRecord record = lookUpPop3Server(email, connectorId);
        return (record != null) ? removeEnd(record.getDomain(), ".") : null;
    }

    public String getSmtpServerAddress(String email, String connectorId) {
        DnsRecord record = lookUpSmtpServer(email, connectorId);
        return (record != null) ? removeEnd(record.getDomain(), ".") : null;
    }

    /**
     * Works like lookUpKasServer, but returns the raw record instead of a URL and needs no TXT
     * lookup.
     */
    public DnsRecord lookUpPop3Server(String email, String connectorId) {
        String domain = getDomainFromEmail(email);
        String cacheKey = domain + "|" + connectorId;

        // check if we already consulted dns before for a value
        DnsRecord cachedValue = pop3ServerCache.get(cacheKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        // no value in cache --> try looking up pop3 server

        Optional<DnsRecord> record = getOverrideSingle(OVERRIDE_POP3);
        // orElseGet means DNS is queried only when no override is configured.
        DnsRecord result = record.orElseGet(
                () -> lookupServer(POP3 + SEPARATOR + PROTOCOL + SEPARATOR + domain + SEPARATOR, connectorId));

        // save value to cache
        if (result != null) {
            pop3ServerCache.put(cacheKey, result);
        }
        return result;
    }

    @Override
    public DnsRecord lookUpSmtpServer(String email, String connectorId) {
        String domain = getDomainFromEmail(email);
        String cacheKey = domain + "|" + connectorId;

        // check if we already consulted dns before for a value
        DnsRecord cachedValue = smtpServerCache.get(cacheKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        // no value in cache --> try looking up smtp server
        Optional<DnsRecord> record = getOverrideSingle(OVERRIDE_SMTP);
        DnsRecord result = record.orElseGet(
                () -> lookupServer(SMTP + SEPARATOR + PROTOCOL + SEPARATOR + domain + SEPARATOR, connectorId));

        // save value to cache
        if (result != null) {
            smtpServerCache.put(cacheKey, result);
        }
        return result;
    }

    @Override
    public String lookUpAccountManager(String email, String connectorId) {
        String domain = getDomainFromEmail(email);
        String cacheKey = domain + "|" + connectorId;

        // check if we already consulted dns before for a value
        String cachedValue = accountManagerCache.get(cacheKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        // no value in cache --> try looking up account manager url
        String result;
        Optional<List<DnsRecord>> records = getOverride(OVERRIDE_ACCOUNT_MANAGER);
        if (records.isEmpty()) {
            result = buildWebserverUrl(
                    lookupWebserver(ACCOUNT_MANAGER + SEPARATOR + PROTOCOL + SEPARATOR + domain + SEPARATOR, connectorId));
        } else {
            result = buildWebserverUrl(records.get());
        }
        // save value to cache
        if (result != null) {
            accountManagerCache.put(cacheKey, result);
        }
        return result;
    }

    public List<DnsRecord> lookUpAllTiAccountManagers(String email, String connectorId) {
        // The domain comes from the configured standard domain, so the email argument is not read
        // here.
        String domain = coreConfigurationService.getStandardDomain();
        String cacheKey = domain + "|" + connectorId;

        List<DnsRecord> cachedValue = allTiAccountManagersCache.get(cacheKey);
        if (cachedValue != null) {
            return cachedValue;
        }

        List<DnsRecord> result = lookup(ACCOUNT_MANAGER + SEPARATOR + PROTOCOL + SEPARATOR + domain + SEPARATOR, Type.PTR,
                PTRRecord.class, connectorId).map(record -> {
                    // Only the PTR target name is kept; port and type stay unset.
                    return new DnsRecord(record.getTarget().toString());
                }).collect(Collectors.toList());

        // An empty list is not cached, so the next call queries again.
        if (!result.isEmpty()) {
            allTiAccountManagersCache.put(cacheKey, result);
        }
        return result;
    }

    public boolean isKnownProperty(String propertyKey) {
        // The key is lower-cased first, so matching against the four override keys ignores case.
        return asList(OVERRIDE_KAS, OVERRIDE_SMTP, OVERRIDE_ACCOUNT_MANAGER, OVERRIDE_POP3)
                .contains(StringUtils.lowerCase(propertyKey));
    }

    public boolean isValidProperty(String propertyKey, String propertyValue) {
        // Accepts any non-null value containing a colon; the port number is only parsed later, in
        // getOverride.
        return propertyValue != null && propertyValue.contains(DOUBLEDOT);
    }

    /**
     * Both queries use the same name and go through the full resolver fallback chain separately,
     * so SRV and TXT may come from different servers.
     */
    private List<DnsRecord> lookupWebserver(String address, String connectorId) {
        // First we lookup SRV record to get domain and port of server
        List<DnsRecord> records = new ArrayList<>(
                lookup(address, Type.SRV, SRVRecord.class, connectorId)
                        .map(srvRecord -> new DnsRecord(srvRecord.getTarget().toString(), srvRecord.getPort(), "SRV"))
                        .collect(Collectors.toList()));

        // then we lookup TXT record to get path of webservice
        records.addAll(lookup(address, Type.TXT, TXTRecord.class, connectorId)
                .map(txtRecord -> new DnsRecord(getPathFromTxtRecord(txtRecord), "TXT"))
                .collect(Collectors.toList()));

        return records;
    }

    private String getPathFromTxtRecord(TXTRecord record) {
        for (String str : record.getStrings()) {
            if (StringUtils.isNotEmpty(str)) {
                // StringUtils.split drops empty tokens, so "path=/svc" gives "/svc", and
                // "path=/a=b" gives "/a".
                String[] split = StringUtils.split(str, "=");
                if (split.length > 1 && StringUtils.equalsIgnoreCase(split[0], "path")) {
                    return split[1];
                }
            }
        }
        // An empty path leaves the URL ending at host or port.
        return "";
    }

    private DnsRecord lookupServer(String address, String connectorId) {
        List<DnsRecord> records = lookup(address, Type.SRV, SRVRecord.class, connectorId)
                .map(srvRecord -> new DnsRecord(srvRecord.getTarget().toString(), srvRecord.getPort(), "SRV"))
                .collect(Collectors.toList());

        // Takes the first SRV record in answer order; its priority and weight are not read.
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     *
     * @param address     the address
     * @param type        the type
     * @param recordType  the record type
     * @param connectorId connector to consult (if any)
     * @param <T>         the type
     * @return the result
     */
    private <T extends Record> Stream<T> lookup(
            String address, int type, Class<T> recordType, String connectorId) {
        Record[] records = runLookup(address, type, connectorId);

        if (records == null) {
            return Stream.empty();
        }
        // Keeps only records of the requested class and casts them, so callers get typed records.
        return stream(records)
                .filter(recordType::isInstance)
                .map(recordType::cast);
    }

    private Record[] runLookup(String host, int type, String connectorId) {
        Record[] records = null;

        // Additional DNS servers are tried first, in list order, and the first non-empty answer
        // wins.
        if ((coreConfigurationService.getAdditionalDnsServers() != null)
                && (!coreConfigurationService.getAdditionalDnsServers().isEmpty())) {
            for (String dnsServer : coreConfigurationService.getAdditionalDnsServers()) {
                records = lookupHostnameWithoutHostParsing(host, type, dnsServer);
                if (records != null && records.length > 0) {
                    break;
                }
            }
        }

        // Connector-based resolvers are only consulted when no additional server produced records.
        if ((records == null) || (records.length == 0)) {
            if (isNotBlank(connectorId) && (getKonnektorUri(connectorId) != null)) {
                records = lookupHostname(host, type, getKonnektorUri(connectorId));
            }
            // The standard connector is tried even if it is the same connector just queried.
            if ((records == null || records.length == 0) && getKonnektorUri(cmConfigService.getStandardKonnektorId())
                    != null) {
                records = lookupHostname(host, type, getKonnektorUri(cmConfigService.getStandardKonnektorId()));
            }
            // As a last resort, every configured connector is tried in turn.
            if (records == null || records.length == 0) {
                records = runLookupOverAllConnectors(host, type);
            }
        }

        // Never returns null: no answer becomes an empty array.
        if (records == null) {
            records = new Record[0];
        }
        return records;
    }

    /**
     * Returns null when no connector ids are configured or none answered, which runLookup turns
     * into an empty array.
     */
    private Record[] runLookupOverAllConnectors(String host, int type) {
        if (cmConfigService.getKonnektorIds() == null) {
            return null;
        }
        Record[] records = null;
        for (String cid : cmConfigService.getKonnektorIds()) {
            if (getKonnektorUri(cid) != null) {
                records = lookupHostname(host, type, getKonnektorUri(cid));
            }
            if (records != null && records.length > 0) {
                break;
            }
        }
        return records;
    }

    /**
     * Reads the connector's URI from its property map; null when the connector has no properties
     * or no URI entry.
     */
    private String getKonnektorUri(String konnektorId) {
        Map<String, String> konnektorProperties = cmConfigService.getKonnektorProperties(konnektorId);
        if (konnektorProperties != null) {
            return konnektorProperties.get(KonnektorConfigParam.getKonnektorUriKey(konnektorId));
        }
        return null;
    }

    Record[] lookupHostname(String host, int type, String konnektorUri) {
        Lookup lookup;
        try {
            // Only the host part of the connector URI is used; the resolver talks to that host on
            // the resolver's default DNS port.
            URL url = new URL(konnektorUri);
            String konnektorHost = url.getHost();
            SimpleResolver resolver = new SimpleResolver(konnektorHost);
            lookup = new Lookup(host, type);
            lookup.setResolver(resolver);
            // Lookup.run returns null when the name cannot be resolved, which callers treat like
            // an empty answer.
            return lookup.run();
        } catch (Exception e) {
            // Any failure, including a malformed URI, becomes a DnsException; it propagates out of
            // runLookup and ends the fallback chain instead of moving to the next server.
            throw new DnsException("Lookup instance creation failed", e);
        }
    }

    // Resolves via the given DNS server, which may be given as host or host:port
    Record[] lookupHostnameWithoutHostParsing(String host, int type, String dnsHost) {
        Lookup lookup;
        try {
            SimpleResolver resolver;
            // Exactly one colon means host:port, e.g. "resolver:5353" queries host "resolver" on
            // port 5353; with no colon, or several as in an IPv6 literal, the whole string is used
            // as host.
            if (StringUtils.countMatches(dnsHost, ":") == 1) {
                String[] parts = dnsHost.split(":");
                resolver = new SimpleResolver(parts[0]);
                resolver.setPort(Integer.parseInt(parts[1]));
            } else {
                resolver = new SimpleResolver(dnsHost);
            }
            lookup = new Lookup(host, type);
            lookup.setResolver(resolver);
            return lookup.run();
        } catch (Exception e) {
            throw new DnsException("Lookup instance creation failed", e);
        }
    }

    private String getDomainFromEmail(String email) {
        // A null or empty email raises DnsException before any cache or DNS access.
        if (isEmpty(email)) {
            throw new DnsException("Email must be provided");
        }
        String[] emailParts = email.split("@");
        // Requires exactly one "@": "a@b@c" yields three parts, and "user@" yields one because
        // split drops the trailing empty part, so both are rejected.
        if (emailParts.length != 2) {
            throw new DnsException("Email has a wrong structure. Must be like email@host");
        }
        return emailParts[1];
    }

    /**
     * Reads the override property; an empty or missing value means no override.
     */
    private Optional<List<DnsRecord>> getOverride(String key) {
        String override = cmConfigService.getProperty(key);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(override)) {
            // Overrrides are always SRV, so it can be hardcoded ...
            String[] parsed = override.split(DOUBLEDOT);
            // A value with no colon or more than one colon is rejected; a non-numeric port raises
            // NumberFormatException from Integer.parseInt.
            if (parsed.length != 2) {
                throw new IllegalStateException(
                        "Overrides m\u00fcssen im Format <ip>:<port> konfiguriert werden");
            }
            // Typed "SRV" so buildWebserverUrl treats it like a DNS-discovered server.
            DnsRecord result = new DnsRecord(parsed[0], Integer.parseInt(parsed[1]), "SRV");
            return Optional.of(List.of(result));
        }
        return Optional.empty();
    }

    private Optional<DnsRecord> getOverrideSingle(String key) {
        Optional<List<DnsRecord>> response = getOverride(key);
        // The list from getOverride always holds exactly one record, so get(0) is safe.
        return response.map(r -> r.get(0));
    }

    private String buildWebserverUrl(List<DnsRecord> records) {
        Optional<DnsRecord> optSrv = records.stream().filter(r -> org.apache.commons.lang3.StringUtils.equals(r.getType(), "SRV"))
                .findFirst();
        if (optSrv.isPresent()) {
            DnsRecord srv = optSrv.get();
            Optional<DnsRecord> txt = records.stream().filter(r -> org.apache.commons.lang3.StringUtils.equals(r.getType(), "TXT"))
                    .findFirst();

            StringBuilder builder = new StringBuilder();
            builder.append("https://");
            builder.append(removeEnd(srv.getDomain(), (".")));
            // Port 443 or a null port is left out of the URL, since https uses 443 by default.
            if (srv.getPort() != null && srv.getPort() != 443) {
                builder.append(DOUBLEDOT);
                builder.append(srv.getPort());
            }
            txt.ifPresent(dnsRecord -> builder.append(dnsRecord.getPath()));
            return builder.toString();
        }
        // Without an SRV record no URL can be built, so null is returned even if a TXT path was
        // found.
        return null;
    }
}
