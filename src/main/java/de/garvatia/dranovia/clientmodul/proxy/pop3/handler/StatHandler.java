/*
 * Forwards STAT to the upstream mail server and rebuilds the session's local message list from the
 * count it returns. After a non-"-ERR" reply, the first space-separated token of the upstream
 * message is read as the message count. That many MessageMetaData entries are created, numbered
 * from 1, each with size 1L. The list is stored as the UID_LIST attachment in the Transaction
 * state, replacing any earlier one, and the client gets "+OK" with the upstream message unchanged.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.StatCmdHandler;
import org.apache.james.protocols.pop3.mailbox.MessageMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for STAT command.
 */
public class StatHandler extends StatCmdHandler {

    private static final Logger LOG = LoggerFactory.getLogger(StatHandler.class);
    private final String PROTOCOL = "POP3";
    private final String SEPARATOR = " ";

    public StatHandler(MetricFactory metricFactory) {
        super(metricFactory);
    }

    @Override
    public Response onCommand(POP3Session session, Request request) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando STAT");
        // The list is filled only on success; on error paths it is discarded unused.
        List<MessageMetaData> uidList = new ArrayList<>();

        FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);

        try {

            fdMailServerConnection.getOutput().println(request.getCommand());
            FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(),SEPARATOR);

            LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(),response.getMessage());
            if (response.getRcCode().equals("-ERR")) {
                LOG.error("Pop3 stat failed: {} {}", response.getRcCode(), response.getMessage());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Senden des STAT Kommandos an den Mailserver ({})", response.getMessage());

                return new POP3Response(POP3Response.ERR_RESPONSE);
            }
            // For example, if the message is "2 3400", parts[0] is "2" and the loop below adds
            // entries "1" and "2".
            String[] serverAnswerParts = response.getMessage().split(SEPARATOR);
            // The bound is parsed again on every pass. A count of "0" leaves the list empty. A
            // non-numeric token throws NumberFormatException, which reaches the Throwable branch
            // and is rethrown.
            for (int i = 1; i <= Integer.parseInt(serverAnswerParts[0]); i++) {
                // The message number doubles as the UID string. The size is always 1L, not the
                // size the upstream reported.
                uidList.add(new MessageMetaData(String.valueOf(i), 1L));
            }
            // Stored in the Transaction state, so the attachment is bound to that protocol state
            // rather than to the whole connection.
            session.setAttachment(POP3Session.UID_LIST, uidList, ProtocolSession.State.Transaction);
            LOG.debug("Receive {} mails from server", serverAnswerParts[0]);
            return new POP3Response(POP3Response.OK_RESPONSE, response.getMessage());
        } catch (IOException e) {
            // I/O failures give a bare "-ERR" and leave any earlier UID_LIST in place.
            LOG.error(ExceptionUtils.getStackTrace(e));
            return new POP3Response(POP3Response.ERR_RESPONSE);
        } catch (Throwable ex) {
            // Non-I/O failures, including a bad count, are logged and rethrown to the framework.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "STAT Kommando fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        }
    }
}
