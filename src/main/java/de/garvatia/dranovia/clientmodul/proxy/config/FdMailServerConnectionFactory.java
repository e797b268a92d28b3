/*
 * Opens TLS connections to a mail service for POP3 or SMTP and wraps them in
 * FdMailServerConnection. Before any network work it checks the signature card through the
 * connector service. It then builds an SSL context from the FD key and trust managers, using the
 * server name that service discovery gives for the chosen protocol. Cipher suites follow the key
 * algorithm of the client certificate. The reader and writer it returns log each line in debug
 * mode with credential lines masked, and report a peer that closes unexpectedly as
 * FDConnectionClosedException.
 */
package de.garvatia.dranovia.clientmodul.proxy.config;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorService;
import de.garvatia.dranovia.clientmodul.core.dns.ServiceDiscovery;
import de.garvatia.dranovia.clientmodul.core.dto.KonnektorContext;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.proxy.config.exception.FDConnectionClosedException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.tls.TlsFatalAlertReceived;
import org.bouncycastle.tls.TlsNoCloseNotifyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SingleTon zum Aufbau der TLS-Verbindungen zu Fachdiensten
 */
@ApplicationScoped
public class FdMailServerConnectionFactory {

    /**
     * Replaces the logged text of lines that may carry credentials or encoded payloads.
     */
    private static final String FILTERED = "*******FILTERED*******";
    private static final Logger LOG = LoggerFactory.getLogger(FdMailServerConnection.class);
    private static final String FD_CONN_ERROR_TEXT = "Der Fachdienst hat die Verbindung unerwartet beendet";
    private static final String FD_READ_CONN_ERROR = "Der Fachdienst liefert keine Daten. Vermutlich hat der Fachdienst die Verbindung unerwartet beendet";

    @Inject
    private CoreConfigurationService config;
    @Inject
    private ServiceDiscovery serviceDiscovery;
    @Inject
    private KonnektorService konnektorService;
    /**
     * True where the line separator is only a newline. In that case println adds a carriage
     * return, so every sent line still ends in CRLF as SMTP and POP3 require.
     */
    private boolean addCarriage = StringUtils.equals( System.lineSeparator(), "\n");

    /**
     * Returns a connected connection with the handshake done, or throws. username and konnektorId
     * only choose the expected server name; remoteHost and port decide where the socket actually
     * connects.
     */
    public FdMailServerConnection createMailServerConnection(String username, KonnektorContext konnektorContext, String remoteHost,
	    int port, KeyManagerService keyManagerService, TrustManagerService trustManagerService, FdMailServerProtocol protocol) throws NoSuchAlgorithmException, IOException, KeyManagementException {
	
	final BufferedReader sockIn;
	final PrintWriter sockOut;
        final SSLSocket connection;

	try {
		// Kartenfunktionen werden vor Aufbau der TLS-Verbindung geprüft
		konnektorService.getSignatureSmcbCard(konnektorContext);

		SSLContext sc = SSLContext.getInstance(TlsRestrictions.getSupportedProtocol());
		// Optional.get throws NoSuchElementException when no FD key managers exist. The trust
		// managers receive the name from getExpectedFQDN, which can differ from the remoteHost
		// used to connect.
		sc.init(keyManagerService.getKeyManagers(TlsPartnerType.FD).get(),
			trustManagerService.getTrustManagers(TlsPartnerType.FD, "", getExpectedFQDN(username, konnektorContext.getKonnektorId(), protocol)), null);

		// Cipher Suites basierend auf FD-Zertifikat Algorithmus wählen
		String[] enabledCipherSuites;
		Optional<Certificate[]> fdCert = keyManagerService.getClientCertificate(TlsPartnerType.FD);
		
		if (fdCert.isPresent()) {
			// Only the first certificate of the chain is inspected. An EC key selects the ECC
			// suites, an RSA key the RSA suites, and any other algorithm the general list.
			String algorithm = fdCert.get()[0].getPublicKey().getAlgorithm();
			debugLog("FD-Zertifikat gefunden mit Algorithmus: " + algorithm);
			
			if ("EC".equalsIgnoreCase(algorithm)) {
				enabledCipherSuites = TlsRestrictions.getSupportedEccCipherSuites();
				debugLog("Verwende ECC Cipher Suites");
			} else if ("RSA".equalsIgnoreCase(algorithm)) {
				enabledCipherSuites = TlsRestrictions.getSupportedRsaCipherSuites();
				debugLog("Verwende RSA Cipher Suites");
			} else {
				// Fallback auf Standard Cipher Suites
				enabledCipherSuites = TlsRestrictions.getSupportedCiphersuites();
				debugLog("Verwende Standard Cipher Suites für unbekannten Algorithmus: " + algorithm);
			}
		} else {
			// Fallback wenn kein FD-Zertifikat verfügbar ist
			enabledCipherSuites = TlsRestrictions.getSupportedCiphersuites();
			debugLog("Kein FD-Zertifikat gefunden, verwende Standard Cipher Suites");
		}

		final SSLSocketFactory ssf = sc.getSocketFactory();
		// The socket is created unconnected so that the enabled suites are fixed before connect
		// and handshake.
		connection = (SSLSocket) ssf.createSocket();
		try {
			connection.setEnabledCipherSuites(enabledCipherSuites);
			connection.connect(new InetSocketAddress(remoteHost, port));
			connection.startHandshake();
		} catch (IOException | RuntimeException e) {
			// Closing here keeps a failed connect or handshake from leaving a socket open. The
			// exception is rethrown unchanged, so a TlsFatalAlertReceived still reaches the outer
			// catch.
			connection.close();
			throw e;
		}

		sockIn = getBufferedReader( connection );
		sockOut = getPrintWriter( connection );

		LogTool.logOperation(LogTool.LogSeverity.INFO, "Verbindung zum Mailserver wurde aufgebaut");
		return new FdMailServerConnection(connection, sockIn, sockOut);
	} catch (TlsFatalAlertReceived tlsFatalAlertReceived) {
		// Only this alert type adds the certificate hint to the operation log; other IO failures
		// pass through without it.
		LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die TLS Verbindung zum Fachdienst konnte nicht aufgebaut werden. Vermutlich ist ihr Fachdienstzertifikat ungültig.");
		throw tlsFatalAlertReceived;
	}
    }

    private PrintWriter getPrintWriter(SSLSocket connection) throws IOException {
	final PrintWriter sockout;
        OutputStream os = connection.getOutputStream();
        // With autoFlush set to true, each println flushes, so every command reaches the server at
        // once.
        sockout = new PrintWriter(os, true) {
            @Override
            public void println(String x) {
                try {
                    // The filtered text is logged, but the unfiltered line is what gets sent.
                    final String logeintrag = maybeFilterLogEntry( x );
                    debugLog("Sending Line to FD: " + logeintrag);
                    // With a "\n" separator, "QUIT" is written as "QUIT\r" followed by "\n". With
                    // a "\r\n" separator nothing is added.
                    super.println(x + (addCarriage ? "\r" : "") );
                    debugLog("Successfully sent line to FD");
                } catch (Throwable ex) {
                    // The class check decides which throwables are logged and wrapped as
                    // FDConnectionClosedException; all others are rethrown as they are.
                    if (ex.getClass().isAssignableFrom( TlsNoCloseNotifyException.class )) {
                        LogTool.logOperation(LogTool.LogSeverity.ERROR, FD_CONN_ERROR_TEXT);
                        throw new FDConnectionClosedException( ex);
                    } else {
                        throw ex;
                    }
                }
            }
        };
        return sockout;
    }

    private BufferedReader getBufferedReader( SSLSocket connection ) throws IOException {
        final BufferedReader sockin;
        InputStream is = connection.getInputStream();
        sockin = new BufferedReader(new InputStreamReader(is)) {
            @Override
            public String readLine() throws IOException {
                try {
                    String line = super.readLine();
                    final String logeintrag = maybeFilterLogEntry( line );
                    // Logging comes before the null check, so an end of stream shows up as
                    // "<null>" in the debug log.
                    debugLog( "Read Line from FD: " + logeintrag );
                    // Callers never get null from this reader; an end of stream always becomes
                    // FDConnectionClosedException.
                    if (line == null) {
                        LogTool.logOperation(LogTool.LogSeverity.ERROR, FD_READ_CONN_ERROR);
                        throw new FDConnectionClosedException(new Exception(FD_READ_CONN_ERROR));
                    }
                    return line;
                } catch (TlsNoCloseNotifyException closeNotifyException) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, FD_CONN_ERROR_TEXT);
                    throw new FDConnectionClosedException(closeNotifyException);
                }
            }
        };
        return sockin;
    }

    /**
     * Asks service discovery for the POP3 or SMTP server address of this user and connector. The
     * switch expression has no default, so a new enum constant will not compile until a case for
     * it is added here.
     */
    private String getExpectedFQDN(String username, String konnektorId, FdMailServerProtocol protocol) {
	    String pop3ServerAddress = switch (protocol) {
		    case POP3 -> serviceDiscovery.getPop3ServerAddress( username, konnektorId );
		    case SMTP -> serviceDiscovery.getSmtpServerAddress( username, konnektorId  );
	    };
	    return pop3ServerAddress;
    }

	private void debugLog(String message) {
		// Lines go to the log at INFO level, but only while debug mode is on; in normal operation
		// nothing is logged.
		if (config.isDebugmode()) {
			LOG.info(message);
		}
	}

	private String maybeFilterLogEntry(String x) {
        if (x == null)
            return "<null>";
        // Any line that contains AUTH, PASS or USER followed by a space, in any letter case, is
        // masked. For example, "user name" becomes FILTERED.
        if (StringUtils.containsAnyIgnoreCase( x, "AUTH ", "PASS ", "USER " )) {
            return FILTERED;
        }
        // A line is also masked when the basic Base64 decoder accepts the whole of it. That
        // decoder rejects spaces, so ordinary commands with arguments pass through unmasked.
        if (isBase64( x )) {
            return FILTERED;
        } else {
            return x;
        }
    }

    private boolean isBase64(String x) {
        try {
            // The decoded bytes are discarded; only whether decoding throws matters.
            Base64.getDecoder().decode( x );
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Selects which server address service discovery returns as the expected name.
     */
    public enum FdMailServerProtocol {
	    POP3,
	    SMTP
    }
}
