/*
 * Base for the POP3 and SMTP proxy listeners. Subclasses supply the port and protocol name and
 * override start and stop, which do nothing here. This class derives the TLS setup and bind
 * address from ProxyConfigurationService. restart runs stop and then start, so it depends on
 * subclass implementations of both. maybeBuildEncryption and getBindingHost read the same TLS
 * type, which keeps plain-text listeners on localhost.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;
import de.garvatia.dranovia.clientmodul.proxy.config.ProxyConfigurationService;
import de.garvatia.dranovia.clientmodul.proxy.dto.ProxyTlsType;
import de.garvatia.dranovia.clientmodul.proxy.tls.SslContextService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsRestrictions;

import jakarta.inject.Inject;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.james.protocols.api.ClientAuth;
import org.apache.james.protocols.netty.Encryption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProxyServer implements AutostartService {

    private static final Logger LOG = LoggerFactory.getLogger(ProxyServer.class);

    @Inject
    protected ProxyConfigurationService proxyConfigurationService;
    @Inject
    protected CmConfigService cmConfigService;

    @Inject
    private SslContextService sslContextService;

    @Override
    public void start() {
        // do nothing
    }

    public void stop() {
    	    // do nothing
    }

    public void restart() {
        stop();
        start();
        LOG.info("{} server was successfully restarted", getProtocol());
    }
	
    /**
     * Returns null, meaning no encryption, only when encryption is not forced and the TLS type is
     * NONE. With forceEncryption true and type NONE, a TLS setup is still built with
     * ClientAuth.NONE. Client certificates are demanded only for TLS_CLIENT_CERTIFICATE, and
     * cipher suites and protocol versions come from TlsRestrictions.
     */
    protected Encryption maybeBuildEncryption(boolean forceEncryption) {
        if (!forceEncryption && proxyConfigurationService.getProxyTlsType() == ProxyTlsType.NONE) {
            return null;
        } else {
            try {
                return Encryption.createTls(sslContextService.createProxyServerSslContext(),
                                            TlsRestrictions.getSupportedCiphersuites(),
                                            TlsRestrictions.getSupportedProtocols(),
                                            proxyConfigurationService.getProxyTlsType() == ProxyTlsType.TLS_CLIENT_CERTIFICATE ? ClientAuth.NEED : ClientAuth.NONE
                );
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                LOG.error("{} Server konnte nicht gestartet werden", getProtocol());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "{} Server konnte nicht gestartet werden", getProtocol());
                // A failure to build the SSL context is logged and rethrown unchecked, so server
                // startup aborts.
                throw new RuntimeException(e);
            }
        }
    }

    // Listen on all interfaces only when TLS is configured, otherwise on localhost only.
    protected String getBindingHost() {
        return proxyConfigurationService.getProxyTlsType() != ProxyTlsType.NONE ? "0.0.0.0" : "localhost";
    }

    protected abstract int getPort();
	
    /**
     * Should return "POP3" or "SMTP"
     * @return "POP3" or "SMTP"
     */
    protected abstract String getProtocol();

}
