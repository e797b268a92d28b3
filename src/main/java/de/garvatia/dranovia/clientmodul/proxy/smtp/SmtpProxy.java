/*
 * Runs the SMTP side of the proxy: start builds a James SMTP protocol stack around a handler chain
 * and binds a KimNettyServer to the binding host and a port, and stop unbinds it. The server field
 * holds the one running instance, and start first stops a bound one, so a second start restarts on
 * the new settings instead of opening another listener. The chain gets the injected services.
 * Port, timeout and binding host come from the configuration service and the base class. start()
 * uses the configured SMTP port without forced encryption.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp;

import de.garvatia.dranovia.clientmodul.core.am.account.ProcessAccountService;
import de.garvatia.dranovia.clientmodul.core.crypto.EncryptionCertificateService;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.proxy.CallerContextParser;
import de.garvatia.dranovia.clientmodul.proxy.KimNettyServer;
import de.garvatia.dranovia.clientmodul.proxy.ProxyServer;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.OutgoingMessageHandler;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Protocol;
import org.apache.james.protocols.api.handler.ProtocolHandler;
import org.apache.james.protocols.api.handler.WiringException;
import org.apache.james.protocols.netty.Encryption;
import org.apache.james.protocols.smtp.SMTPProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class SmtpProxy extends ProxyServer {

    private static final Logger LOG = LoggerFactory.getLogger(SmtpProxy.class);

    @Inject
    private OutgoingMessageHandler outgoingMessageHandler;

    @Inject
    private MetricFactory metricFactory;

    @Inject
    private CallerContextParser contextParser;

    @Inject
    private EncryptionCertificateService encryptionCertificateService;

    @Inject
    private ContextControl contextControl;

    @Inject
    private DirectoryService directoryService;

    @Inject
    private ProcessAccountService processAccountService;

    /**
     * Set by each start and kept after stop; start and stop check isBound, not just null, to
     * decide whether a listener is running.
     */
    private KimNettyServer server;

    /**
     * A failure to wire the chain or bind the port comes out as an unchecked RuntimeException, and
     * by then a previously bound instance has already been stopped.
     */
    public void start(int port, boolean forceEncryption) {
      if (server != null && server.isBound()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "SMTP Proxy soll gestartet werden. Stoppe alte Instanz.");
            stop();
        }

        AuthSMTPConfiguration smtpConfiguration = new AuthSMTPConfiguration();
        FdSMTPProtocolHandlerChain chain = new FdSMTPProtocolHandlerChain(metricFactory, contextParser, encryptionCertificateService, contextControl, directoryService, processAccountService);
        List<ProtocolHandler> handlers = new ArrayList<>();
        handlers.add(outgoingMessageHandler);
        // Index 0 puts the outgoing message handler ahead of the chain's own handlers, and adding
        // it before wiring lets wireExtensibleHandlers include it.
        chain.addAll(0, handlers);
        try {
          chain.wireExtensibleHandlers();
        } catch (WiringException e) {
          throw new RuntimeException(e);
        }
        Protocol protocol = new SMTPProtocol(chain, smtpConfiguration);
        // The base class builds the encryption settings from the forceEncryption flag, and the
        // factory's secure step passes them to the server.
        Encryption encryption = maybeBuildEncryption(forceEncryption);

        server = new KimNettyServer.Factory()
          .protocol(protocol)
          .secure(encryption)
          .build();
        server.setJmxName("SMTP");
        String bindingHost = getBindingHost();
        server.setListenAddresses(new InetSocketAddress(bindingHost, port));

        server.setTimeout(proxyConfigurationService.getSmtpTimeoutServer());

        try {
          server.bind();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        LOG.info("SMTP Server started on port: {}", port);
        LogTool.logOperation(LogTool.LogSeverity.INFO, "SMTP Server started on port: {}", port);
    }

    @Override
    public void start() {
        start(proxyConfigurationService.getSmtpPort(), false);
    }

    @Override
    public void stop() {
        if (server != null && server.isBound()) {
            // The addresses are read before unbinding so each one can still be logged afterwards.
            List<InetSocketAddress> addresses = server.getListenAddresses();
            server.unbind();
            for (InetSocketAddress addr : addresses) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "SMTP Server stopped on: {}", addr.toString());
            }
        } else {
            LOG.debug("Der SMTP Proxy läuft nicht. Muss daher auch nicht gestoppt werden.");
        }
    }

    @Override
    protected int getPort() {
        return proxyConfigurationService.getSmtpPort();
    }

    @Override
    protected String getProtocol() {
        return "SMTP";
    }
}
