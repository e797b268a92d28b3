/*
 * VirusScanner adapter for ClamAV that delegates each scan to a SecureClamAVClient. The client is
 * either passed in ready-made or built lazily on the first scan from a TLS socket factory over the
 * given trust managers, then reused by later scans on the same instance. Failures while building
 * the client are returned as FAILED results rather than thrown.
 */
package de.garvatia.dranovia.clientmodul.core.antivirus.clamav;

import de.garvatia.dranovia.clientmodul.core.antivirus.ScanResult;
import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScanner;
import de.garvatia.dranovia.clientmodul.core.antivirus.VirusScannerResult;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.util.be.common.SecureRandomUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SecureClamAVScanner implements VirusScanner {

	/**
	 * Read timeout in milliseconds (60 seconds) handed to the client.
	 */
	private static final int TIMEOUTS = 60000;
	
	private final CoreConfigurationService config;
	private final TrustManager[] tms;
	private SecureClamAVClient secureClient;
	
	public SecureClamAVScanner(CoreConfigurationService config, TrustManager[] tms) {
		this.config = config;
		this.tms = tms;
	}

	public SecureClamAVScanner(CoreConfigurationService config, SecureClamAVClient secureClient) {
		this.config = config;
		this.secureClient = secureClient;
		// As long as the supplied client is not null, createSecureSocketFactory is never reached,
		// so the null trust managers go unused.
		this.tms = null;
	}

	@Override
	public VirusScannerResult scan(String messageId, byte[] data) {
		 try {
			 if(secureClient == null) {
				 secureClient = new SecureClamAVClient(config, createSecureSocketFactory(), TIMEOUTS);
			 }
			 return secureClient.scan(data);
		} catch (Exception e) {
			return new VirusScannerResult(ScanResult.FAILED, List.of(e.getMessage() != null ? e.getMessage() : e.getClass().getName()));
		}
	}

	@Override
	public String getHost() {
		return ConfigurationUtils.parseHost(config.getAvHostClam());
	}

	@Override
	public Integer getPort() {
		return config.getAvPortClam();
	}
	
	@Override
	public String getName() {
		return "ClamAV";
	}

	private SSLSocketFactory createSecureSocketFactory() throws Exception {
        SSLContext sslContext = SSLContext.getInstance(TlsRestrictions.getSupportedProtocol());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
        		TrustManagerFactory.getDefaultAlgorithm(), "BCJSSE");
        tmf.init((KeyStore) null);
        // Server certificates are checked by the trust managers passed to the constructor, with a
        // fresh SecureRandom from SecureRandomUtil; no key managers are passed.
        sslContext.init(null, this.tms, SecureRandomUtil.newInstance());

        return sslContext.getSocketFactory();
    }
	
}
