/*
 * Fills the James protocol chain with POP3 handlers in a single addAll. The caller's command
 * handlers come first, then the library's unknown-command and STLS handlers, a UTF-8 command
 * dispatcher and a result logger, and finally connect and disconnect handlers. Pop3Proxy calls
 * initCustomHandlers before wireExtensibleHandlers, so wiring sees the full list. The metric
 * factory from the constructor is passed only to the STLS handler.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3;

import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.Pop3ConnectHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.Pop3DisconnectHandler;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.Utf8CommandDispatcher;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.api.handler.CommandHandler;
import org.apache.james.protocols.api.handler.CommandHandlerResultLogger;
import org.apache.james.protocols.api.handler.ProtocolHandler;
import org.apache.james.protocols.api.handler.ProtocolHandlerChainImpl;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.StlsCmdHandler;
import org.apache.james.protocols.pop3.core.UnknownCmdHandler;

/**
 * POP3 protocol handler chain of the proxy.
 * Registers the given command handlers together with the default and custom POP3 handlers
 *
 */
public class FdPOP3ProtocolHandlerChain extends ProtocolHandlerChainImpl {

    private final MetricFactory metricFactory;

    public FdPOP3ProtocolHandlerChain(MetricFactory factory) {
        this.metricFactory = factory;
    }

    protected void initCustomHandlers(CommandHandler... cmdHandlers) {
        final List<ProtocolHandler> handlers = new ArrayList<>();

        // Caller handlers are added ahead of the defaults, in the order passed in.
        Collections.addAll(handlers, cmdHandlers);

        // default handlers
        handlers.add(new UnknownCmdHandler());
        // An anonymous subclass writes each STLS command to the operation log, then hands over to
        // the library's STLS handling unchanged.
        handlers.add(new StlsCmdHandler(this.metricFactory) {
            @Override
            public Response onCommand(POP3Session session, Request request) {
                logCommand("STLS");
                return super.onCommand(session, request);
            }
        });
        handlers.add(new Utf8CommandDispatcher());
        handlers.add(new CommandHandlerResultLogger());

        // custom handlers
        handlers.add(new Pop3ConnectHandler());
        handlers.add(new Pop3DisconnectHandler());

        // A second call would append a second complete set of handlers to the chain.
        addAll(handlers);
    }

    private static void logCommand(final String command) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando " + command);
    }
}
