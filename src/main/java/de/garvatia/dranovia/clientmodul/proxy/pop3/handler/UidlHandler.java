/*
 * Proxies UIDL in both of its forms to the upstream mail server. The command is built from the
 * name plus the optional argument and sent, and reply lines are read until the end condition of
 * the loop, each rejoined with CRLF. The collected text is then parsed with CRLF as separator.
 * With an argument, the upstream code and message are passed back as they are. Without one, the
 * client gets a new "+OK unique-id listing follows" status. Each line with at least two
 * space-separated tokens is re-emitted as its first two tokens, followed by a closing ".".
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.UidlCmdHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UIDL command handler
 */
public class UidlHandler extends UidlCmdHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UidlHandler.class);
    private static final String PROTOCOL = "POP3";

    /**
     * Joins the reply lines, and separates the status from the rest when the collected reply is
     * parsed.
     */
    private static final String LINE_BREAK = "\r\n";
    private static final String SEPARATOR_LINE=" ";


    public UidlHandler(final MetricFactory metricFactory) {
        super(metricFactory);
    }

    @Override
    public Response onCommand(final POP3Session session, final Request request) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando UIDL");
        FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);

        try {

            // Only null or "" select the listing form; an argument of spaces still counts as
            // passed and is forwarded.
            boolean argumentPassed = !StringUtils.isEmpty(request.getArgument());

            StringBuilder command = new StringBuilder();
            command.append(request.getCommand());
            if (argumentPassed) {
                command.append(SEPARATOR_LINE);
                command.append(request.getArgument());
            }

            LOG.debug("Sending Command: {}",command);
            // The builder is printed through its string form, for example "UIDL 2" or "UIDL".
            fdMailServerConnection.getOutput().println(command);
            StringBuilder uidlResponseStringBuilder = new StringBuilder();
            String reply;
            // Empty lines never stop the loop; a closed connection aborts it. With an argument the first non-empty line
            // ends it, since the reply is a single line. Without one, reading stops at a line
            // starting with "-ERR" or '.'.
            do {
                reply = fdMailServerConnection.getInput().readLine();
                if (reply == null) {
                    throw new IOException("Connection closed by mail server while reading UIDL reply");
                }
                // Every line, including the status and the final ".", gets a CRLF, so the text
                // split below always has clean line boundaries.
                uidlResponseStringBuilder.append(reply).append(LINE_BREAK);
            } while (reply == null || (reply.length() <= 0) || !(reply.startsWith("-ERR") || reply.charAt(0) == '.' || argumentPassed));

            // The collected text is split at CRLF rather than a space, so the code and message are
            // separated at the first line break.
            FdMailServerResponse response =  new FdMailServerResponse(uidlResponseStringBuilder.toString(),LINE_BREAK);

            if (response.getRcCode().equals("-ERR")) {
                LOG.error("Pop3 uidl failed: {} {}", response.getRcCode(), response.getMessage());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Senden des UIDL Kommandos an den Mailserver ({})", response.getMessage());
                return new POP3Response(POP3Response.ERR_RESPONSE);
            }

            LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());

            // Returns the UIDL of a message with the given number.
            if (argumentPassed) {
                // Single-message form: the upstream code and message go back to the client as
                // received.
                return new POP3Response(response.getRcCode(), response.getMessage());

            } else {
                // Returns the UIDLs of all the messages.
                List<String> serverAnswerParts = Arrays.stream(response.getMessage().split(LINE_BREAK)).collect(Collectors.toList());
                // A new status replaces the upstream one; the entries are copied below one line at
                // a time.
                POP3Response pop3Response = new POP3Response(POP3Response.OK_RESPONSE, "unique-id listing follows");
                String[] part;
                for (String i : serverAnswerParts) {
                    // Each line is split at single spaces. For example, "1 abc123" gives "1" and
                    // "abc123" and is re-emitted as "1 abc123". Tokens after the second are
                    // dropped.
                    part = i.split(" ");
                    // Lines with fewer than two tokens, such as the upstream terminating ".", are
                    // skipped.
                    if (part.length > 1) {
                        pop3Response.appendLine(part[0] + " " + part[1]);
                    }
                }
                // The upstream "." was filtered out above, so the listing is closed here.
                pop3Response.appendLine(".");
                return pop3Response;
            }
        } catch (IOException e) {
            // I/O failures, including a connection closed mid-reply, give a bare "-ERR".
            LOG.error(ExceptionUtils.getStackTrace(e));
            return new POP3Response(POP3Response.ERR_RESPONSE);
        } catch (Throwable ex) {
            // Any other failure is logged and rethrown to the framework.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "UIDL Kommando fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        }
    }
}
