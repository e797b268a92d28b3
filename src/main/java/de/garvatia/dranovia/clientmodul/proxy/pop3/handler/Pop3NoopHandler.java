/*
 * Answers POP3 NOOP by forwarding a noop over the upstream mail server connection held on the
 * session. One upstream reply line is read and logged, but its code does not change the answer:
 * the client gets +OK whenever the exchange completed. A missing connection yields a fixed -ERR,
 * and I/O failures are logged and rethrown as a RuntimeException.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.inject.Inject;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.NoopCmdHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pop3NoopHandler extends NoopCmdHandler {
    /**
     * Single shared reply returned whenever the session has no upstream connection.
     */
    private static final POP3Response NO_CONNECTION = new POP3Response("-ERR",
            "Fachdienstverbindung ist geschlossen");
    private static final Logger LOG = LoggerFactory.getLogger(Pop3NoopHandler.class);

    @Inject
    public Pop3NoopHandler(MetricFactory metricFactory) {
        super(metricFactory);
    }

    @Override
    public Response onCommand(POP3Session session, Request request) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando NOOP");
        try {
            FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);
            // Null when no login has stored a connection yet, so a NOOP before authentication gets
            // this -ERR and nothing is sent upstream.
            if (fdMailServerConnection == null) {
                return NO_CONNECTION;
            }

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Schicke NOOP Command an den Fachdienst");
            fdMailServerConnection.getOutput().println("noop");
            // Reading the reply keeps the upstream stream in step, so the next forwarded command
            // reads its own answer rather than this one.
            FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), " ");
            LOG.debug("Fachdienst smtp: {} {}", response.getRcCode(), response.getMessage());
        } catch (IOException ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "NOOP Kommando fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            // Wrapping fits the unchecked signature of onCommand; the Throwable clause below does
            // not catch this rethrow, since it was thrown from a catch block.
            throw new RuntimeException(ex);
        } catch (Throwable ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "NOOP Kommando fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        }
        return new POP3Response("+OK");
    }
}
