/*
 * CDI bean that serves the JDK resolver interface by handing forward lookups to
 * ClientmoduleNameService.lookupAllHostAddr and reverse lookups to getHostByAddr. The lookup
 * policy is never read, so address-family preferences have no effect.
 */
package de.garvatia.dranovia.clientmodul.core.dns;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.spi.InetAddressResolver;
import java.util.stream.Stream;

@ApplicationScoped
public class Java21InetAddressResolverImpl implements InetAddressResolver {

    @Inject
    private ClientmoduleNameService cmNameService;

    public Stream<InetAddress> lookupByName(String host, LookupPolicy lookupPolicy) throws UnknownHostException {
        return Stream.of(cmNameService.lookupAllHostAddr(host));
    }

    @Override
    public String lookupByAddress(byte[] addr) throws UnknownHostException {
        return cmNameService.getHostByAddr(addr);
    }

}
