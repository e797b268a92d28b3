/*
 * Registers the client module's resolver with the JDK through the InetAddressResolverProvider
 * service-provider interface, under a fixed provider name. get hands the JDK a DnsResolverWrapper,
 * which fetches the CDI bean lazily and keeps it after the first success. Before that, the wrapper
 * answers names itself with an uncached dnsjava query and rejects reverse lookups.
 */
package de.garvatia.dranovia.clientmodul.core.dns;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.deltaspike.core.api.provider.DependentProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

public class Java21InetAddressResolverProvider extends InetAddressResolverProvider {

    private static final Logger LOG = LoggerFactory.getLogger(Java21InetAddressResolverProvider.class);

    @Override
    public InetAddressResolver get(Configuration configuration) {
        return new DnsResolverWrapper();
    }

    @Override
    public String name() {
        return "kimplus-dns";
    }


    /**
     * Until the CDI bean is available, name lookups fall back to a plain dnsjava query, and
     * reverse lookups throw UnknownHostException.
     */
    public static class DnsResolverWrapper implements InetAddressResolver {

        /**
         * Stays null until getResolver succeeds, and is then reused for every later call.
         */
        private Java21InetAddressResolverImpl resolver;

        public Stream<InetAddress> lookupByName(String host, LookupPolicy lookupPolicy) throws UnknownHostException {
            Optional<Java21InetAddressResolverImpl> resolver = getResolver();
            if (resolver.isPresent()) {
                return resolver.get().lookupByName(host, lookupPolicy);
            } else {
                Optional<InetAddress[]> addresses = defaultLookup(host);
                // An empty result becomes an empty stream rather than an UnknownHostException.
                return addresses.stream().flatMap(Arrays::stream);
            }
        }

        public String lookupByAddress(byte[] addr) throws UnknownHostException {
            Optional<Java21InetAddressResolverImpl> resolver = getResolver();
            if (resolver.isPresent()) {
                return resolver.get().lookupByAddress(addr);
            } else {
                throw new UnknownHostException("Reverse lookup not available yet");
            }
        }

        private Optional<Java21InetAddressResolverImpl> getResolver() {
            // Retries the bean lookup on every call until it succeeds, so each lookup made while
            // the container is still starting logs an error.
            if (this.resolver == null) {
                try {
                    // DeltaSpike's BeanProvider throws while the CDI container is not yet
                    // available, and the catch below absorbs that.
                    DependentProvider<Java21InetAddressResolverImpl> resolver = BeanProvider.getDependent(Java21InetAddressResolverImpl.class);
                    this.resolver = resolver.get();
                } catch (Exception e) {
                    LOG.error("Bean Provider ist noch nicht hochgefahren. Versuche später erneut den Clientmodul DNS Resolver zu starten");
                    LOG.trace("Failed to create Java21InetAddressResolverImpl", e);
                }
            }
            return Optional.ofNullable(this.resolver);
        }

        /**
         * Queries dnsjava's default server from the system configuration with the same
         * absolute-name, A-record, uncached lookup as ClientmoduleNameService. It maps ARecords
         * directly, without the trailing-dot rebuild.
         */
        private Optional<InetAddress[]> defaultLookup(String host) {
            try {
                SimpleResolver resolver = new SimpleResolver();
                Lookup lookup = new Lookup(host + ".", 1);
                lookup.setCache(null);
                lookup.setResolver(resolver);
                org.xbill.DNS.Record[] records = null;
                try {
                    // A failed query is logged and handled like an empty answer.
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

                    // A single non-ARecord is resolved from its text form. Otherwise every record
                    // is cast to ARecord.
                    if (records.length == 1 && !ARecord.class.isAssignableFrom(records[0].getClass())) {
                        result = new InetAddress[]{InetAddress.getByName(records[0].toString())};
                    } else {
                        result = Arrays.stream(records).map(ARecord.class::cast).map(ARecord::getAddress).collect(Collectors.toList()).toArray(new InetAddress[0]);
                    }
                    return Optional.of(result);
                }
            } catch (Exception e) {
                // Any other exception, such as an invalid name, an unknown host or a failing cast,
                // is logged and yields an empty result.
                LOG.error("Failed to resolve host", e);
            }
            return Optional.empty();
        }

    }
}
