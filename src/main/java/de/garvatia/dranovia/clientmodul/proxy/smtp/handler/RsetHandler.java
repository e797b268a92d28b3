/*
 * Handles RSET by first relaying it over the upstream mail-server connection held in the session,
 * then clearing local state. doRSET sends the command through rsetCmd, which writes one "rset"
 * line and wraps the single reply line in an FdMailServerResponse. A reply code other than "250",
 * or an IOException, closes the upstream connection and answers 500 without touching the session.
 * The local transaction is therefore dropped only after the upstream server has accepted the
 * reset.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.core.RsetCmdHandler;
import org.apache.james.protocols.smtp.dsn.DSNStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reset. Löscht Parameter aus SMTP Session. Schickt RSET to Fachdienst.
 */
public class RsetHandler extends RsetCmdHandler {

    private static final Response OK =
            new SMTPResponse("250", DSNStatus.getStatus(2, "0.0") + " OK")
                    .immutable();
    private static final Response ERROR =
            new SMTPResponse("500", DSNStatus.getStatus(5, "5.4") + "Rset ERROR")
                    .immutable();
    private static final Logger LOG = LoggerFactory.getLogger(RsetHandler.class);
    private final String SEPARATOR = " ";
    private final String PROTOCOL = "SMTP";

    /**
     * Replaces the base RSET handling entirely; the base class's onCommand is never called.
     */
    @Override
    public Response onCommand(SMTPSession session, Request request) {
        return doRSET(session);
    }

    private Response doRSET(SMTPSession session) {
        FdMailServerConnection fdMailServerConnection =
                MailSessionUtil.getFdMailServerConnectionFromSession(session);

        try {
            FdMailServerResponse response = rsetCmd(fdMailServerConnection);
            if (!response.getRcCode().equals("250")) {
                LOG.error("SMTP rset failed: {} {}", response.getRcCode(), response.getMessage());
                fdMailServerConnection.close();
                LogTool.logOperation(LogTool.LogSeverity.ERROR,
                        "Reset der Mailverbindung fehlgeschlagen ({})", response.getMessage());
                return ERROR;
            }
        } catch (IOException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,
                    "Reset der Mailverbindung fehlgeschlagen ({})", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            try {
                fdMailServerConnection.close();
            } catch (IOException ex) {
                LOG.error(ExceptionUtils.getStackTrace(ex));
            }
            return ERROR;
        }

        LOG.debug("RSET: Leere gespeicherte Parameter (MAIL/RCPT/ORIG Args und RCPT-Cache)");
        // The stored mail data is cleared before session.resetState(), and both run only after an
        // upstream 250.
        MailSessionUtil.clearMailSession(session);
        session.resetState();
        return OK;
    }

    private FdMailServerResponse rsetCmd(FdMailServerConnection fdMailServerConnection) throws IOException {
        // A single line is read as the whole reply; the code that doRSET compares comes from
        // FdMailServerResponse splitting that line with SEPARATOR.
        fdMailServerConnection.getOutput().println("rset");
        FdMailServerResponse response =
                new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
        LOG.debug("Fachdienst smtp: {} {}", response.getRcCode(), response.getMessage());
        return response;
    }
}
