/*
 * Supplies TLS sockets for the toolarium ICAP client: createSecureSocket builds a fresh SSL
 * context from the trust managers given at construction for every connection, connects with the
 * requested connect timeout, restricts the cipher suites and applies the read timeout. Any failure
 * reaches the caller as an IOException.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus.icap;

import com.github.toolarium.icap.client.impl.ICAPConnectionManagerImpl;

import de.garvatia.dranovia.clientmodul.util.be.common.SecureRandomUtil;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class IcapSslConnectionManager extends ICAPConnectionManagerImpl
{
    private final TrustManager[] tms;
    
    public IcapSslConnectionManager(TrustManager[] tms) {
        this.tms = tms;
    }
    
    /**
     * Without a read timeout in the request (null), reads wait without limit, as in the library's
     * own sockets.
     */
    protected Socket createSecureSocket(String hostname, int port, Integer maxConnectionTimeout, Integer maxReadTimeout)
        throws UnknownHostException,
        IOException {
        
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance(TlsRestrictions.getSupportedProtocol());
            
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm(), "BCJSSE");
            tmf.init((KeyStore) null);
            sslContext.init(null, this.tms, SecureRandomUtil.newInstance());
            
            SSLSocketFactory factory = sslContext.getSocketFactory();
            SSLSocket socket = (SSLSocket)factory.createSocket();
            // Creating the socket unconnected first lets the connect timeout apply; a null timeout
            // becomes 0, which Java treats as waiting without limit.
            socket.connect(new InetSocketAddress(hostname, port), maxConnectionTimeout == null ? 0 : maxConnectionTimeout);
            // Set before any read or write, so the handshake, which starts on first I/O, offers
            // only the restricted suites.
            socket.setEnabledCipherSuites(TlsRestrictions.getSupportedCiphersuites());            
            socket.setSoTimeout(maxReadTimeout == null ? 0 : maxReadTimeout);
            return socket;
        }
        catch (Exception e) {
            // Every TLS setup or connect error is passed on to the caller as an IOException.
            if (e instanceof IOException) {
                // Existing IOExceptions, such as a connect SocketTimeoutException, are rethrown
                // unchanged so callers still see their specific type.
                throw (IOException) e;
            }
            throw new IOException(e);
        }
    }
}
