/*
 * Runs the POP3 side of the proxy as one application-scoped server. start builds a handler chain
 * from injected and freshly created command handlers and wraps it in James' POP3Protocol with a
 * custom greeting. It then binds a KimNettyServer on the inherited binding host and the requested
 * port. The server field is the only mutable state: start stops a bound instance before replacing
 * it, and stop unbinds it. Wiring and bind failures reach the caller as unchecked exceptions.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3;

import de.garvatia.dranovia.clientmodul.core.am.account.ProcessAccountService;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.proxy.CallerContextParser;
import de.garvatia.dranovia.clientmodul.proxy.KimNettyServer;
import de.garvatia.dranovia.clientmodul.proxy.ProxyServer;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnectionFactory;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.AuthHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.CapaHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.DeleHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.IncomingMessageHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.ListHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.PassHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.Pop3NoopHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.QuitHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.RsetHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.StatHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.TopHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.UidlHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.UserHandler;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Protocol;
import org.apache.james.protocols.api.handler.WiringException;
import org.apache.james.protocols.netty.Encryption;
import org.apache.james.protocols.pop3.POP3Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class Pop3Proxy extends ProxyServer {

    private static final Logger LOG = LoggerFactory.getLogger(Pop3Proxy.class);

    @Inject
    private IncomingMessageHandler incomingMessageHandler;

    @Inject
    private UserHandler userHandler;

    @Inject
    private MetricFactory metricFactory;

    @Inject
    private CallerContextParser ctxParser;

    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private TrustManagerService trustManagerService;

    @Inject
    private FdMailServerConnectionFactory connectionFactory;

    @Inject
    private ProcessAccountService accountService;

    @Inject
    private DirectoryService directoryService;

    @Inject
    private ContextControl contextControl;

    /**
     * Null until the first start and replaced on every start, so stop acts only on the latest
     * instance.
     */
    private KimNettyServer server;

    @Override
    protected String getProtocol() {
        return "POP3";
    }

    @Override
    protected int getPort() {
        return proxyConfigurationService.getPop3Port();
    }

    @Override
    public void start() {
        // The default start uses the configured POP3 port and does not force encryption.
        start(proxyConfigurationService.getPop3Port(), false);
    }

    public void start(int port, boolean forceEncryption) {
        // The old instance is stopped first so that its port is released before the new server
        // binds.
        if (server != null && server.isBound()) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "POP3 Proxy soll gestartet werden. Stoppe alte Instanz.");
            stop();
        }

        POP3ClientmodulConfiguration pop3Configuration = new POP3ClientmodulConfiguration();

        FdPOP3ProtocolHandlerChain chain;
        try {
            chain = new FdPOP3ProtocolHandlerChain(metricFactory);
            // Handlers taking only the metric factory are created anew on each start.
            // incomingMessageHandler and userHandler are injected and reused across restarts.
            // PassHandler and AuthHandler also receive the TLS key and trust services, the
            // connection factory, the account and directory services, and the context control.
            chain.initCustomHandlers(
                    incomingMessageHandler,
                    new DeleHandler(metricFactory),
                    new StatHandler(metricFactory),
                    new Pop3NoopHandler(metricFactory),
                    new RsetHandler(metricFactory),
                    new ListHandler(metricFactory),
                    new UidlHandler(metricFactory),
                    new CapaHandler(metricFactory),
                    new PassHandler(metricFactory,
                            keyManagerService, trustManagerService,
                            connectionFactory, accountService, directoryService, contextControl),
                    userHandler,
                    new QuitHandler(metricFactory),
                    new TopHandler(metricFactory),
                    new AuthHandler(ctxParser, accountService, connectionFactory,
                            directoryService, keyManagerService, trustManagerService, contextControl));
            // Wiring must follow initCustomHandlers. A WiringException ends start before any
            // server is built, leaving an earlier stopped instance in the field.
            chain.wireExtensibleHandlers();
        } catch (WiringException e) {
            throw new RuntimeException(e);
        }

        // POP3ClientmodulConfiguration supplies the software name and greeting the client sees on
        // connect.
        Protocol protocol = new POP3Protocol(chain, pop3Configuration);

        // forceEncryption goes to the inherited builder, and its result is given to the server
        // through secure().
        Encryption encryption = maybeBuildEncryption(forceEncryption);

        server = new KimNettyServer.Factory()
                .protocol(protocol)
                .secure(encryption)
                .build();
        server.setJmxName("POP3");

        String bindingHost = getBindingHost();
        // Listens on exactly one address. The port comes from the argument, so it can differ from
        // getPort() when start(int, boolean) is called directly.
        server.setListenAddresses(new InetSocketAddress(bindingHost, port));
        // The session timeout comes from the POP3 server timeout setting and is set before
        // binding.
        server.setTimeout(proxyConfigurationService.getPop3TimeoutServer());
        try {
            // Any bind error, such as a port already in use, is rethrown unchecked. The new server
            // stays assigned but unbound, so a later stop only logs at debug level.
            server.bind();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        LOG.info("POP3 Server started on port: {}", port);
        LogTool.logOperation(LogTool.LogSeverity.INFO, "POP3 Server started on port: {}", port);
    }

    @Override
    public void stop() {
        if (server != null && server.isBound()) {
            // The addresses are read before unbinding, and each one is logged after the server is
            // down.
            List<InetSocketAddress> addresses = server.getListenAddresses();
            server.unbind();
            for (InetSocketAddress addr : addresses) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "POP3 Server stopped on: {}", addr.toString());
            }
        } else {
            // A server that is not running, because it was never started or its bind failed, is
            // not an error here.
            LOG.debug("Der POP3 Proxy läuft nicht. Muss daher auch nicht gestoppt werden.");
        }
    }
}
