/*
 * Resolves host names for the client module by asking DNS servers in a fixed order: first the
 * system's configured servers and any extra configured ones, then the standard Konnektor's host,
 * then every other Konnektor host, and last dnsjava's Address.getByName. Each server query goes
 * through doDnsLookup, which builds a fresh resolver and an uncached A-record lookup through the
 * overridable newResolver and newLookup. Successful server answers are kept in an expiring map
 * shared by all calls. setConfig and setCoreConfiguration must be called, and initialize must have
 * run, before lookupAllHostAddr is used.
 */
package de.garvatia.dranovia.clientmodul.core.dns;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import org.apache.commons.lang3.StringUtils;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

@ApplicationScoped
public class ClientmoduleNameService {

    public final static String DOUBLEDOT = ":";
    public final static String DOT = ".";

    private CmConfigService config;

    private CoreConfigurationService coreConfiguration;

    /**
     * Maps a host name to its resolved addresses. It is filled only from server answers, never
     * from IPv4 literals or from the final Address.getByName fallback.
     */
    private Map<String, InetAddress[]> addressByHostCache;


    @PostConstruct
    void initialize() {
        // The CREATED policy drops each entry 120 minutes after it was put, and reads do not
        // extend that time. The listener also removes the key when it expires.
        addressByHostCache = ExpiringMap.builder().expiration(120, TimeUnit.MINUTES).expirationPolicy(ExpirationPolicy.CREATED).expirationListener((String key, InetAddress[] value) -> addressByHostCache.remove(key)).build();
    }


    public InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Starte DNS Lookup für {}", host);
        try {

            if (host.matches("^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$")) {
                return new InetAddress[]{InetAddress.getByName(host)};
            }
            List<String> dnsserver = new ArrayList<>();
            List<String> konnektorHosts = new ArrayList<>();

            // System servers come first, as host strings without a port.
            dnsserver.addAll(ResolverConfig.getCurrentConfig().servers().stream().map(s -> s.getHostString()).collect(Collectors.toList()));

            // Extra servers are tried after the system ones, and a "host:port" entry is split by
            // newResolver.
            if (coreConfiguration.getAdditionalDnsServers() != null && !coreConfiguration.getAdditionalDnsServers().isEmpty()) {
                dnsserver.addAll(coreConfiguration.getAdditionalDnsServers());
            }

            URL standardKonnektorUrl = null;
            // A missing or malformed standard Konnektor URI (getKonnektorUri returning null
            // included) is only logged, and the standard-Konnektor step is then skipped.
            try {
                standardKonnektorUrl = new URL(getKonnektorUri(config.getStandardKonnektorId()));
            } catch (Exception e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor {} kann für DNS-Abfragen nicht genutzt werden: {}", config.getStandardKonnektorId(), e.getMessage());
            }

            // The cache is consulted only after the server list and the Konnektor URL are built,
            // so those configuration reads happen even on a hit.
            if (addressByHostCache.containsKey(host)) {
                InetAddress[] result = addressByHostCache.get(host);
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Nutze DNS Lookup Ergebnis aus Cache für Host {} --> {}", host, Arrays.asList(result).stream().map(addr -> (addr.toString())).collect(Collectors.joining(", ")));
                return result;
            }

            Optional<InetAddress[]> result;
            // The first server that returns any records wins and is cached. A server with no
            // answer or a failed query moves on to the next.
            for (String server : dnsserver) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Starte DNS Lookup für {} mit DNS Server {}", host, server);
                result = doDnsLookup(host, server);
                if (result.isPresent()) {
                    addressByHostCache.put(host, result.get());
                    return result.get();
                }
            }
            if (standardKonnektorUrl != null) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Starte DNS Lookup für {} mit DNS Server {}", host, standardKonnektorUrl.getHost());
                // If the Konnektor's host name ends with the requested host (case-insensitive),
                // for example Konnektor "kon.example.lan" and host "example.lan", the method
                // returns null at once. It does not go on to the other Konnektors or the fallback.
                if (StringUtils.endsWithIgnoreCase(standardKonnektorUrl.getHost(), host)) {
                    return null;
                }
                result = doDnsLookup(host, standardKonnektorUrl.getHost());
            } else {
                result = Optional.empty();
            }
            if (result.isPresent()) {
                addressByHostCache.put(host, result.get());
                return result.get();
            }
            // Collects the other Konnektors' hosts in configuration order, skipping the standard
            // one already tried. A Konnektor whose URI is missing or unparsable is logged and left
            // out.
            for (String konnektorId : config.getKonnektorIds()) {
                try {
                    if (konnektorId.equals(config.getStandardKonnektorId())) {
                        continue;
                    }
                    URL url = new URL(getKonnektorUri(konnektorId));
                    konnektorHosts.add(url.getHost());
                } catch (Exception e) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnektor {} kann für DNS-Abfragen nicht genutzt werden: {}", konnektorId, e.getMessage());
                }
            }
            for (String server : konnektorHosts) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Starte DNS Lookup für KON {} mit DNS Server {}", host, server);
                // The same ends-with rule applies here, and a matching Konnektor host returns null
                // before any later host is tried.
                if (StringUtils.endsWithIgnoreCase(server, host)) {
                    return null;
                }
                result = doDnsLookup(host, server);
                if (result.isPresent()) {
                    addressByHostCache.put(host, result.get());
                    return result.get();
                }
            }

        } catch (TextParseException ex) {
            // Raised when the Lookup name cannot be built from the host, and rethrown unchecked
            // after logging.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "DNS Lookup für {} fehlgeschlagen: {}", host, ex.getMessage());
            throw new RuntimeException(ex);

        }
        // Reached only when no server answered. Address.getByName decides the answer here or
        // throws UnknownHostException, and its result is not cached.
        return new InetAddress[]{Address.getByName(host)};
    }

    /**
     * Formats the first four bytes as dotted decimal, masking each with 0xFF so byte -64 becomes
     * 192. It returns Address.getByName's host address for that text, which is the dotted address
     * itself. Null or empty input gives null.
     */
    public String getHostByAddr(byte[] addr) throws UnknownHostException {
        if (addr != null && addr.length != 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(addr[0] & 0xFF);
            builder.append(".");
            builder.append(addr[1] & 0xFF);
            builder.append(".");
            builder.append(addr[2] & 0xFF);
            builder.append(".");
            builder.append(addr[3] & 0xFF);

            InetAddress address = Address.getByName(builder.toString());
            return address.getHostAddress();
        } else {
            return null;
        }
    }

    /**
     * Reads the Konnektor's URI from its property map under the key built for that id. It gives
     * null when the Konnektor has no properties or no such entry.
     */
    private String getKonnektorUri(String konnektorId) {
        Map<String, String> konnektorProperties = config.getKonnektorProperties(konnektorId);
        if (konnektorProperties != null) {
            return konnektorProperties.get(KonnektorConfigParam.getKonnektorUriKey(konnektorId));
        }
        return null;
    }

    /**
     * Failures inside lookup.run are logged and treated as no records, so the caller tries the
     * next server. Errors from building the resolver or the name propagate instead.
     */
    private Optional<InetAddress[]> doDnsLookup(String host, String dnsserver) throws UnknownHostException, TextParseException {
        SimpleResolver resolver = newResolver(dnsserver);
        Lookup lookup = newLookup(host, resolver);
        org.xbill.DNS.Record[] records = null;
        try {
            records = lookup.run();
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "XX DNS-Eintrag: {}", e.getMessage());
        }
        if (records != null && records.length != 0) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "{} DNS-Einträge gefunden", records.length);
            for (org.xbill.DNS.Record record : records) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Gefundener DNS-Eintrag: {}", record.toString());
            }
            InetAddress[] result;

            // A single record that is not an ARecord is turned into an address by passing its text
            // form to InetAddress.getByName. Otherwise each record is cast to ARecord and mapped.
            if (records.length == 1 && !ARecord.class.isAssignableFrom(records[0].getClass())) {
                result = new InetAddress[]{InetAddress.getByName(records[0].toString())};
            } else {
                result = Arrays.stream(records).map(ARecord.class::cast).map(this::mapArecordToInetAddress).collect(Collectors.toList()).toArray(new InetAddress[0]);
            }
            return Optional.of(result);
        } else {
            return Optional.empty();
        }
    }

    public CmConfigService getConfig() {
        return config;
    }

    /**
     * The field has no injection annotation, so it stays null until this setter is called.
     */
    public void setConfig(CmConfigService config) {
        this.config = config;
    }

    public CoreConfigurationService getCoreConfiguration() {
        return coreConfiguration;
    }

    /**
     * Must be set before lookupAllHostAddr, which reads the additional DNS servers from it.
     */
    public void setCoreConfiguration(CoreConfigurationService coreConfiguration) {
        this.coreConfiguration = coreConfiguration;
    }

    /**
     * Type 1 is the DNS A record, so only IPv4 addresses are asked for. The trailing dot makes the
     * name absolute, so no search domains are appended, and a null cache keeps the answer out of
     * dnsjava's shared default cache.
     */
    protected Lookup newLookup(String host, SimpleResolver resolver) throws TextParseException {
        Lookup lookup = new Lookup(host + ".", 1);
        lookup.setCache(null);
        lookup.setResolver(resolver);
        return lookup;
    }

    protected SimpleResolver newResolver(String dnsserver) throws UnknownHostException {
        SimpleResolver resolver;
        if (StringUtils.countMatches(dnsserver, ":") == 1) {
            String[] parts = dnsserver.split(":");
            resolver = new SimpleResolver(parts[0]);
            resolver.setPort(Integer.parseInt(parts[1]));
        } else {
            resolver = new SimpleResolver(dnsserver);
        }
        return resolver;
    }

    /**
     * When the address's host name ends with a dot (an absolute DNS name), the address is rebuilt
     * from its numeric form. If rebuilding fails, the original address is kept.
     */
    private InetAddress mapArecordToInetAddress(ARecord record) {
        InetAddress address = record.getAddress();
        if (StringUtils.endsWith(address.getHostName(), ".")) {
            try {
                return InetAddress.getByName(address.getHostAddress());
            } catch (UnknownHostException ignore) {
                // ignore
            }
        }
        return address;
    }


}
