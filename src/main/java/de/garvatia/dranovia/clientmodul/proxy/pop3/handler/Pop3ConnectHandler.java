package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.config.MdcUtils;

import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.WelcomeMessageHandler;

/**
 * A Connect Handler Implementation for POP3.
 */
public class Pop3ConnectHandler extends WelcomeMessageHandler {

    @Override
    public Response onConnect(POP3Session session) {
        // Starts the tracing that Pop3DisconnectHandler stops when the connection ends.
        MdcUtils.startTracing();
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Proxy POP3-Verbindung hergestellt");
        String greeting = session.getConfiguration().getGreeting();
        // A configured greeting is sent verbatim after +OK. Otherwise James builds the standard
        // greeting "+OK <timestamp> POP3 server (software name) ready".
        return greeting == null ? super.onConnect(session) : new POP3Response(POP3Response.OK_RESPONSE, greeting);
    }
}
