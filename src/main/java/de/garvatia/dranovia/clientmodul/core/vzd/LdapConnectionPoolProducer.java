/*
 * Builds the one LDAPS connection pool to the VZD on the standard Konnektor's host and provides it
 * through CDI. The pool is created on the first produce call under the bean's lock and reused
 * afterwards; closeLdapConnectionPool closes it when the bean is destroyed.
 */
package de.garvatia.dranovia.clientmodul.core.vzd;

import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.clientservice.KonnektorTransportSecurity;

import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.directory.ldap.client.api.DefaultLdapConnectionFactory;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapConnectionPool;
import org.apache.directory.ldap.client.api.ValidatingPoolableLdapConnectionFactory;

@ApplicationScoped
public class LdapConnectionPoolProducer {
    @Inject
    private KonnektorTransportSecurity konnektorTransportSecurity;

    @Inject
    private KonnektorConfigurationService konnektorConfigurationService;

    private LdapConnectionPool ldapConnectionPool;

    @Produces
    public synchronized LdapConnectionPool produceLdapConnectionPool() {
        // Returns the pool built by the first call; because the method is synchronized, concurrent
        // first calls create only one pool.
        if (ldapConnectionPool != null) {
            return ldapConnectionPool;
        }
        LdapConnectionConfig config = new LdapConnectionConfig();
        // The host comes from the standard Konnektor's URI and the port from separate VZD
        // configuration.
        config.setLdapHost(getLdapHost(konnektorConfigurationService.getStandardKonnektorId()));
        // konfigurierter LDAPS-Port des VZD
        config.setLdapPort(konnektorConfigurationService.getVzdLdapsPort());
        // TODO konfigurierbar machen
        config.setTimeout(TimeUnit.MINUTES.toMillis(1));
        // Must run after host and port are set and before the factory below receives the config,
        // because connections are created from this config.
        konnektorTransportSecurity.setupTransportSecurity(config, konnektorConfigurationService.getStandardKonnektorId());

        GenericObjectPoolConfig<?> poolConfig = new GenericObjectPoolConfig<>();
        // Allgemeine persistente Verbindungen zum VZD pooling
        poolConfig.setMaxTotal(konnektorConfigurationService.getVzdPoolSize());
        // Because MaxIdle equals MaxTotal, returned connections stay open instead of being closed:
        // with a pool size of 5, at most 5 connections exist and all 5 may sit idle.
        poolConfig.setMaxIdle(konnektorConfigurationService.getVzdPoolSize());
        // The validating factory checks connections when they are borrowed, so a connection
        // dropped by the server is not handed out.
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestWhileIdle(true);
        poolConfig.setMinEvictableIdleTimeMillis(TimeUnit.MINUTES.toMillis(5));

        ValidatingPoolableLdapConnectionFactory ldapConnectionFactory = new ValidatingPoolableLdapConnectionFactory(
                new DefaultLdapConnectionFactory(config)
        );

        ldapConnectionPool = new LdapConnectionPool((PooledObjectFactory) ldapConnectionFactory, (GenericObjectPoolConfig) poolConfig);
        return ldapConnectionPool;
    }

    @PreDestroy
    synchronized void closeLdapConnectionPool() {
        // Clearing the field after closing means a later produce call builds a fresh pool instead
        // of returning the closed one.
        if (ldapConnectionPool != null) {
            ldapConnectionPool.close();
            ldapConnectionPool = null;
        }
    }

    /**
     * Only the host name of the Konnektor URI is used; its scheme, port and path are ignored.
     */
    protected String getLdapHost(String konnektorId) {
        return konnektorConfigurationService.getKonnektorUri(konnektorId).getHost();
    }
}
