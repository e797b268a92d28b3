package de.garvatia.dranovia.clientmodul.proxy.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * erzeugt {@link SSLContext} für den Proxy Server, den Webserver, den Proxy Client.
 *
 */
public interface SslContextService {

    /**
     * erzeugt {@link SSLContext} zur kommunikation als TLS Client mit FD dabei wird die {@link KeyManager} für FD verwendet.
     *
     * @return ein gefüllter SSLContext
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException;

    /**
     * erzeugt {@link SSLContext} für den Webserver dabei wird die {@link KeyManager} des HTTPS Servers verwendet.
     *
     * @return ein gefüllter SSLContext
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    SSLContext createWebserverSslContext() throws NoSuchAlgorithmException, KeyManagementException;

    /**
     * erzeugt {@link SSLContext} zur kommunikation als TLS Server mit dem Mail Client.
     * Dabei wird das {@link KeyStore} für den Webserver eingesetzt.
     *
     * @return ein gefüllter SSLContext
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    SSLContext createProxyServerSslContext() throws NoSuchAlgorithmException, KeyManagementException;
}
