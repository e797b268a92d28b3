/*
 * Builds a new SSLContext on every call for three roles: a TLS client toward FD and two server
 * sides that share the HTTPS server key material. Each method first asks TrustManagerService for
 * CLIENT trust managers and replaces an empty result with a fallback. It then fetches key managers
 * from KeyManagerService and initialises the context with a fresh SecureRandom. The methods share
 * no state beyond the two injected services, so they can be called in any order.
 */
package de.garvatia.dranovia.clientmodul.proxy.tls;

import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.util.be.common.SecureRandomUtil;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class SslContextServiceImpl implements SslContextService {
    private static final Logger LOG = LoggerFactory.getLogger(SslContextServiceImpl.class);

    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private TrustManagerService trustManagerService;

    @Override
    public SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        // The protocol is fixed here, and getInstance throws NoSuchAlgorithmException when no
        // installed provider supports it.
        final SSLContext sslContext = SSLContext.getInstance("TLSv1.3");

        TrustManager[] trustmanager = trustManagerService.getTrustManagers(TlsPartnerType.CLIENT, new KonnektorContext("", "", "", "", ""));
        // ArrayUtils.isEmpty is true for both a null and a zero-length array, so either case ends
        // up as null.
        if (ArrayUtils.isEmpty(trustmanager)) {
            // kein trustmanager vorhanden dann wird der Standard-TrustManager der Plattform verwendet
            trustmanager = null;
        }

        // An empty Optional aborts with a RuntimeException, so no client context is built without
        // FD key material.
        KeyManager[] keymanager = keyManagerService.getKeyManagers(TlsPartnerType.FD).orElseThrow(() -> new RuntimeException("keystore kann nicht geladen werden"));

        // SSLContext.init with a null trust manager array falls back to the platform default trust
        // managers.
        sslContext.init(keymanager, trustmanager, SecureRandomUtil.newInstance());
        return sslContext;
    }

    @Override
    public SSLContext createWebserverSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        final SSLContext sslContext = SSLContext.getInstance("TLSv1.3");

        TrustManager[] trustmanager = trustManagerService.getTrustManagers(TlsPartnerType.CLIENT, new KonnektorContext("", "", "", "", ""));
        // Unlike createSslContext, an empty result falls back to Netty's
        // InsecureTrustManagerFactory, which accepts every peer certificate, not to the platform
        // default.
        if (ArrayUtils.isEmpty(trustmanager)) {
            // kein trustmanager vorhanden dann setzen wir einen in hardcode
            trustmanager = InsecureTrustManagerFactory.INSTANCE.getTrustManagers();
        }

        // There is no emptiness check here, and whatever array the service returns goes to init
        // unchanged.
        KeyManager[] keymanager = keyManagerService.getHttpsServerKeyManagers();

        sslContext.init(keymanager, trustmanager, SecureRandomUtil.newInstance());
        return sslContext;
    }

    @Override
    public SSLContext createProxyServerSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        // The protocol comes from TlsRestrictions rather than being fixed; otherwise this method
        // builds the same context as createWebserverSslContext.
        final SSLContext sslContext = SSLContext.getInstance(TlsRestrictions.getSupportedProtocol());

        TrustManager[] trustmanager = trustManagerService.getTrustManagers(TlsPartnerType.CLIENT, new KonnektorContext("", "", "", "", ""));
        if (ArrayUtils.isEmpty(trustmanager)) {
            // kein trustmanager vorhanden dann setzen wir einen in hardcode
            trustmanager = InsecureTrustManagerFactory.INSTANCE.getTrustManagers();
        }

        KeyManager[] keymanager = keyManagerService.getHttpsServerKeyManagers();

        sslContext.init(keymanager, trustmanager, SecureRandomUtil.newInstance());
        return sslContext;
    }

}
