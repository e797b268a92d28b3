/*
 * Proxies the POP3 LIST command to the upstream mail server connection kept on the session, then
 * rebuilds the client reply from the upstream answer. With an argument, the single status line is
 * passed back as code and message. Without one, the multi-line listing is collected up to the
 * terminating dot and parsed into number/size entries. Those entries are stored on the session
 * under POP3Session.UID_LIST and sent again with a newly computed count and total size. Upstream
 * errors and lost connections become a bare -ERR; other failures are logged and rethrown.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.ListCmdHandler;
import org.apache.james.protocols.pop3.mailbox.MessageMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListHandler extends ListCmdHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ListHandler.class);
    private static final String PROTOCOL = "POP3";
    private static final String SEPARATOR = " ";
    private static final String LINE_BREAK = "\r\n";

    public ListHandler(final MetricFactory metricFactory) {
        super(metricFactory);
    }

    @Override
    public Response onCommand(final POP3Session session, final Request request) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando LIST");
        // Filled only in the multi-line branch, where the same list is attached to the session and
        // also used to build the reply.
        final List<MessageMetaData> uidList = new ArrayList<>();
        // The connection is the one PassHandler stores on the session once the upstream USER step
        // has been accepted.
        final FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);
        try {
            // Whether LIST named one message decides the reply shape: a single line when set, a
            // dot-terminated listing otherwise.
            boolean argumentPassed = !StringUtils.isEmpty(request.getArgument());
            final StringBuilder command = new StringBuilder();
            command.append(request.getCommand());
            if (argumentPassed) {
                command.append(SEPARATOR);
            command.append(request.getArgument());
            }
            LOG.debug("Sending Command: {}", command);
            // The command goes upstream with the same name and argument the client sent, e.g.
            // "LIST 3".
            fdMailServerConnection.getOutput().println(command);
            StringBuilder listResponseStringBuilder = new StringBuilder();
            String reply;
            while (true) {
                reply = fdMailServerConnection.getInput().readLine();
                // A null line means the upstream stream ended; it becomes an IOException and is
                // answered with -ERR below.
                if (reply == null) {
                    throw new IOException("Verbindung zum Fachdienst unerwartet beendet");
                }
                listResponseStringBuilder.append(reply);
                if (reply != null && reply.length() > 0) {
                    // Reading stops on an error line, on the dot terminator, or at the first
                    // non-empty line when an argument was given, because that reply is one line.
                    // Without an argument the leading +OK line matches none of these, so
                    // collection continues.
                    if ((reply.startsWith("-ERR")) || reply.charAt(0) == '.' || argumentPassed) {
                        // The whole collected text is parsed with a space as separator, so in the
                        // multi-line case the code checked belongs to the first, status line.
                        FdMailServerResponse response = new FdMailServerResponse(
                                listResponseStringBuilder.toString(), SEPARATOR);
                        if (response.getRcCode().equals("-ERR")) {
                            LOG.error("Pop3 list failed: {} {}", response.getRcCode(), response.getMessage());
                            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Auflisten der Mails fehlgeschlagen ({})",
                                    new Object[]{response.getMessage()});
                            return new POP3Response("-ERR");
                        }
                        LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
                        // ds return with last line, but we must filter
                        if (argumentPassed) {
                            // Example: upstream "+OK 2 300" is returned to the client as code +OK
                            // with message "2 300".
                            return new POP3Response(response.getRcCode(), response.getMessage());
                        } else {
                            // The first line is the status line and is dropped. Lines with fewer
                            // than two fields, such as the final ".", are skipped. Example: "1
                            // 120" and "2 300" give "+OK 2 420".
                            List<String> serverAnswerParts = Arrays.stream(listResponseStringBuilder.toString().split(LINE_BREAK))
                                    .collect(Collectors.toList());
                            serverAnswerParts.remove(0);
                            long totalSize = 0;
                            for (String i : serverAnswerParts) {
                                String[] part = i.split(" ");
                                if (part.length > 1) {
                                    MessageMetaData data = new MessageMetaData(String.valueOf(part[0]),
                                            Integer.parseInt(part[1]));
                                    uidList.add(data);
                                    totalSize += data.getSize();
                                }
                            }
                            // Attached for the Transaction state, so the entry list stays on the
                            // session after this command returns.
                            session.setAttachment(POP3Session.UID_LIST, uidList, ProtocolSession.State.Transaction);
                            POP3Response pop3Response = new POP3Response("+OK", uidList.size() + " " + totalSize);
                            uidList.forEach((s) -> {
                                pop3Response.appendLine(s.getUid() + " " + s.getSize());
                            });
                        // The dot line ends the multi-line reply for the client.
                        if (!argumentPassed) {
                            pop3Response.appendLine(".");
                        }
                        return pop3Response;

                        }

                    }
                    // A line break is added only after non-empty lines, so blank upstream lines
                    // vanish and the CRLF split above yields one entry per kept line.
                    listResponseStringBuilder.append(LINE_BREAK);

                }
            }
        } catch (IOException e) {
            // IOExceptions, including the ended stream above, get a plain -ERR and the client
            // session stays open.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            return new POP3Response("-ERR");
        } catch (Throwable ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "LIST Kommando fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            // Anything else is logged and rethrown to the protocol layer.
            throw ex;
        }
    }
}
