/*
 * Fetches the certificates that a TLS server presents without checking them. download opens a
 * socket whose trust manager only records the chain passed to checkServerTrusted, runs the
 * handshake and returns what it captured. downloadCertificate narrows the result to a single
 * certificate, while downloadCertificates returns the whole chain in server order. Errors while
 * setting up or connecting become a TlsException, but a failing handshake only logs.
 */
package de.garvatia.dranovia.clientmodul.core.tls;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import jakarta.enterprise.context.ApplicationScoped;

import java.net.InetSocketAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class CertificateDownloadServiceImpl implements CertificateDownloadService {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateDownloadServiceImpl.class);

    public CertificateDownloadServiceImpl() {
        // CDI
    }

    /**
     * Mit dieser Methode kann das Serverzertifikat eines Konnektors heruntergeladen werden.
     * Das TLS Handshake wird durchgeführt.
     *
     * @param konnektorIp   IP-Adresse des Konnektors, von dem das Zertifikat heruntergeladen werden soll
     * @param konnektorPort TLS Port des Konnektors
     * @return das Zertifikat, leer wenn keins oder mehr als eins geliefert wurde
     */
    @Override
    public Optional<X509Certificate> downloadCertificate(String konnektorIp, int konnektorPort) {
        // A null chain means the handshake never reached the server certificate check.
        X509Certificate[] chain = download(konnektorIp, konnektorPort);
        if (chain == null) {
            return Optional.empty();
        }
        // Chains of more than one certificate are refused here, unlike in downloadCertificates.
        if (chain.length > 1) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Es wurde nicht genau 1 Zertifikat vom Server geliefert.");
            return Optional.empty();
        }
        X509Certificate cert = chain[0];
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Zertifikat geladen:\n\n{}", cert.toString());
        return Optional.of(cert);
    }

    /**
     * Mit dieser Methode kann die Zertifikat-Chain eines Konnektors heruntergeladen werden.
     * Das TLS Handshake wird durchgeführt.
     *
     * @param ip   IP-Adresse des Konnektors
     * @param port TLS Port des Konnektors
     * @return Zertifikate in der serverseitig gesendeten Reihenfolge
     */
    @Override
    public List<X509Certificate> downloadCertificates(String ip, int port) {
        X509Certificate[] chain = download(ip, port);
        if (chain == null) {
            return Collections.emptyList();
        }
        LogTool.logOperation(LogTool.LogSeverity.INFO, "{} Zertifikate geladen", chain.length);
        // Arrays.asList wraps the array as a fixed-size list, so callers cannot add or remove
        // entries.
        return Arrays.asList(chain);
    }

    private X509Certificate[] download(String ip, int port) {
        X509Certificate[] chain = null;
        try {
            // Only the protocol named by TlsRestrictions is requested for this connection.
            SSLContext context = SSLContext.getInstance(TlsRestrictions.getSupportedProtocol());
            SaveTrustManager tm = new SaveTrustManager();
            // Null key managers mean no client certificate is offered. A null SecureRandom lets
            // the JDK choose its default.
            context.init(null, new TrustManager[]{tm}, null);
            SSLSocketFactory factory = context.getSocketFactory();
            SSLSocket socket;
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Versuche Serverzertifikat von {}:{} zu laden", ip, port);
            // The socket is created unconnected so that connect can take a timeout.
            socket = (SSLSocket) factory.createSocket();
            try {
                // Both the connect here and each handshake read, through SO_TIMEOUT, are bounded
                // to 5000 ms.
                socket.connect(new InetSocketAddress(ip, port), 5000);
                socket.setSoTimeout(5000);
                try {
                    // checkServerTrusted runs during the handshake and stores the chain before the
                    // handshake can fail later. That is why the inner catch only logs, and a chain
                    // captured before the error is still returned.
                    socket.startHandshake();
                    socket.close();
                } catch (Exception ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Öffnen der SSL Verbindung. Das kann auch daran liegen, dass der Konnektor oder Server noch nicht komplett konfiguriert ist.");
                }
            } finally {
                // The finally also closes the socket when connect throws. Closing a socket that is
                // already closed has no effect.
                socket.close();
            }
            // The chain is read after close. It stays null if the server never presented
            // certificates.
            chain = tm.chain;

            if (chain == null) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Konnte Serverzertifikat nicht laden");
            } else {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Es wurden {} Zertifikate vom Server geladen", chain.length);
            }

        } catch (Exception ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Laden des Konnektor-Serverzertifikats");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            // Setup, connect and timeout-on-connect errors reach the caller as TlsException, with
            // the cause kept.
            throw new TlsException("Fehler beim Laden des Konnektor-Serverzertifikats", ex);
        }
        return chain;
    }

    /**
     * Accepts any server chain and keeps the last one it was given in the field chain.
     */
    private static class SaveTrustManager implements X509TrustManager {

        private X509Certificate[] chain;

        SaveTrustManager() {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{};
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // This manager is only used on the client side, so client authentication is never
            // expected.
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Storing the chain without throwing lets the handshake go on past certificate
            // checking.
            this.chain = chain;
        }
    }
}
