/*
 * Scans a byte array with a clamd server over TLS using the INSTREAM command. scan first runs
 * checkConnection and returns its MISCONFIGURE result if there is one; otherwise it opens a socket
 * to the configured ClamAV host and port, streams the data as one chunk, reads a single reply line
 * and maps it through parseResponse to SUCCESS, THREAT or FAILED. Every exception, including an
 * unexpected reply, ends as a FAILED result.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus.clamav;

import de.garvatia.dranovia.clientmodul.core.antivirus.ScanResult;
import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScannerBase;
import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScannerResult;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SecureClamAVClient extends VirusScannerBase {
    private final CoreConfigurationService config;
    private final SSLSocketFactory sslSocketFactory;
    private final int timeoutMillis;

    public SecureClamAVClient(CoreConfigurationService config,
    		SSLSocketFactory sslSocketFactory, int timeoutMillis) {
        this.config = config;
        this.sslSocketFactory = sslSocketFactory;
        this.timeoutMillis = timeoutMillis;
    }

    public VirusScannerResult scan(byte[] data) {
    	VirusScannerResult result = checkConnection(config.getAvTermsAgreed(), config.getAvHostClam(), config.getAvPortClam());
    	if(result != null) {
    		return result;
    	}
    	
        try (SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(
                ConfigurationUtils.parseHost(config.getAvHostClam()), config.getAvPortClam());) {
        	socket.setEnabledCipherSuites(TlsRestrictions.getSupportedCiphersuites());
            socket.setSoTimeout(timeoutMillis);
            // Explicit handshake after the cipher suites and read timeout are set, so a TLS
            // failure surfaces here before any scan data is written.
            socket.startHandshake();
            
            OutputStream output = socket.getOutputStream();
            InputStream input = socket.getInputStream();
            
            // INSTREAM-Protokoll: zINSTREAM gefolgt von 4-Byte-Längse als int im Network-Byte-Order [Network Byte Order: BIG_ENDIAN], dann Daten
            
            String command = "zINSTREAM\0";
            output.write(command.getBytes(StandardCharsets.UTF_8));

            ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
            sizeBuffer.order(ByteOrder.BIG_ENDIAN);
            // Chunk length prefix: for 1000 bytes the four written bytes are 00 00 03 E8.
            sizeBuffer.putInt(data.length);
            output.write(sizeBuffer.array());

            output.write(data);
            // A zero-length chunk tells clamd the stream is complete; without it the server keeps
            // waiting and the read below runs into the timeout.
            output.write(new byte[]{0, 0, 0, 0});
            output.flush();

            // Antwort lesen
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            
            String response = reader.readLine();
			return parseResponse(response);
        } catch (Exception e) {
        		// The class name stands in for a null message because List.of rejects null
        		// elements.
        		return new VirusScannerResult(ScanResult.FAILED,
        				List.of(e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
        }
    }

    private VirusScannerResult parseResponse(String response) {
        if (response == null) {
            return new VirusScannerResult(ScanResult.FAILED, List.of("No response from server"));
        }
        
        // Strips the NUL terminator of the z-prefixed reply, so a reply such as "stream: OK"
        // followed by NUL still matches endsWith.
        response = response.replaceAll("\0", "");
        if (response.endsWith("OK")) {
            return new VirusScannerResult(ScanResult.SUCCESS, List.of(response));
        } else if (response.endsWith("FOUND")) {
            return new VirusScannerResult(ScanResult.THREAT, List.of(response));
        } else {
            // Caught by the handler in scan, which turns it into FAILED with this text as message.
            throw new RuntimeException("Unexpected response: " + response);
        }
    }
}
