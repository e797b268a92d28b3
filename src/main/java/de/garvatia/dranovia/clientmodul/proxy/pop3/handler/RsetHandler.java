/*
 * Forwards RSET to the upstream mail server and relays the result. The command name is sent alone,
 * and one reply line is read and split at a space into a code and a message. An upstream "-ERR"
 * becomes a bare error for the client; otherwise the client gets "+OK" with the upstream message
 * text. The method does not call the superclass logic and changes no session attachments.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.RsetCmdHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler to reset the session state.
 */
public class RsetHandler extends RsetCmdHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RsetHandler.class);
    /**
     * Instance fields, unlike the static ones in the other handlers. Only SEPARATOR is read, to
     * split the reply into code and message.
     */
    private final String PROTOCOL = "POP3";
    private final String SEPARATOR = " ";

    public RsetHandler(final MetricFactory metricFactory) {
        super(metricFactory);
    }

    @Override
    public Response onCommand(final POP3Session session, final Request request) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando RSET");

        FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);
        try {
            // Only the command name is forwarded; any argument the client sent is dropped.
            fdMailServerConnection.getOutput().println(request.getCommand());
            FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
            LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());

            // The upstream message is logged but not passed to the client in this branch.
            if (response.getRcCode().equals("-ERR")) {
                LOG.error("Pop3 rset failed: {} {}", response.getRcCode(), response.getMessage());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Senden des Reset an den Mailserver ({})", response.getMessage());
                return new POP3Response(POP3Response.ERR_RESPONSE);
            }
            return new POP3Response(POP3Response.OK_RESPONSE, response.getMessage());
        } catch (IOException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
            return new POP3Response(POP3Response.ERR_RESPONSE);
        } catch (Throwable ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "RSET Kommando fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        }
    }
}
