/*
 * Proxies TOP to the upstream mail server, always asking for headers only. The handler checks that
 * an argument is present and rewrites any line count to 0. It sends the command, then collects the
 * multi-line reply until a line beginning with '.'. On success the upstream status line is
 * dropped, and the rest is returned under a new empty "+OK" status as a single appended block. An
 * upstream "-ERR" is passed on with its message; an I/O failure, including a connection closed
 * mid-reply, becomes a bare "-ERR".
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
import org.apache.james.protocols.pop3.core.TopCmdHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopHandler extends TopCmdHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TopHandler.class);

    private static final String PROTOCOL = "POP3";
    private static final String SEPARATOR = " ";
    /**
     * CRLF is used both to rejoin the collected lines and to find where the status line ends when
     * it is cut off below.
     */
    private static final String LINE_BREAK = "\r\n";
    /**
     * Line count forced into every upstream TOP request that names one; in POP3, a count of 0
     * returns only the message headers.
     */
    private static final int SHOW_FIRST_LINES = 0;

    public TopHandler(final MetricFactory metricFactory) {
        super(metricFactory);
    }

    @Override
    public Response onCommand(final POP3Session session, final Request request) {

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando TOP");
        FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);

        try {
            // Starts as the raw argument, so a single token such as "3" is forwarded unchanged.
            String modifiedArgument = request.getArgument();
            if (request.getArgument() == null || request.getArgument().isBlank()) {
                return new POP3Response(POP3Response.ERR_RESPONSE, "Usage: TOP [mail number] [line count]");
            }
            // The argument is split on single spaces. For "3 10", arguments[1] becomes "0" and
            // "TOP 3 0" is sent; tokens after the second are dropped when the argument is rebuilt.
            String[] arguments = request.getArgument().split(SEPARATOR);
            // Always request only the header lines from the mail server
            if (arguments.length >= 2) {
                LOG.debug("Modify number Lines argument from {} to {}", arguments[1], SHOW_FIRST_LINES);
                arguments[1] = String.valueOf(SHOW_FIRST_LINES);
                modifiedArgument = arguments[0] + SEPARATOR + arguments[1];
            }

            fdMailServerConnection.getOutput().println(request.getCommand() + SEPARATOR + modifiedArgument);
            String res = fdMailServerConnection.getInput().readLine();

            StringBuilder topResponseStringBuilder = new StringBuilder();
            // The status line is kept at the front so the parse below can read its return code.
            topResponseStringBuilder.append(res);

            // Wenn die antwort nicht mit ERR beginnt dann wird durch weiteres lesen
            // und abwarten auf den terminal character sichergestellt dass
            // die komplette Nachricht gelesen wurde.
            if (!res.startsWith("-ERR")) {
                // The status line is followed by exactly one CRLF, so cutting res.length() + 2
                // characters later removes precisely the status line.
                topResponseStringBuilder.append(LINE_BREAK);
                // Reading goes on until a line whose first character is '.'. Empty lines
                // add only a line break. The terminating line is appended without one.
                // A closed upstream connection ends the reading with an I/O error.
                while (true) {
                    String reply = fdMailServerConnection.getInput().readLine();
                    if (reply == null)
                        throw new IOException("Connection to mail server closed during TOP");
                    // The terminating line itself is also appended, so the collected block ends
                    // with "." and no trailing CRLF.
                    topResponseStringBuilder.append(reply);
                    if (reply == null || (reply.length() <= 0)) {
                        topResponseStringBuilder.append(LINE_BREAK);
                    } else {
                        if (reply.charAt(0) == '.')
                            break;
                        topResponseStringBuilder.append(LINE_BREAK);
                    }
                }
            }
            // For a "-ERR" status, only the status line was collected, so this parse sees just
            // that line.
            FdMailServerResponse response = new FdMailServerResponse(topResponseStringBuilder.toString(), SEPARATOR);

            if (response.getRcCode().equals("-ERR")) {
                LOG.error("Pop3 top failed: {} {}", response.getRcCode(), response.getMessage());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Senden des TOP Kommandos an den Mailserver ({})", response.getMessage());
                return new POP3Response(POP3Response.ERR_RESPONSE, response.getMessage());
            }

            // Reached only for a non-"-ERR" code. For example, "+OK\r\nSubject: a\r\n." leaves the
            // block "Subject: a\r\n." for the client.
            LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
            // The upstream status line is dropped from the collected text.
            // The client gets a fresh +OK status with the rest as one appended block.
            String message = topResponseStringBuilder.substring(res.length() + LINE_BREAK.length());
            // An empty status text is used; the header block and its "." follow as one appended
            // line.
            POP3Response pop3Response = new POP3Response(POP3Response.OK_RESPONSE, "");
            pop3Response.appendLine(message);
            return pop3Response;

        } catch (IOException e) {
            // Covers write and read failures as well as the explicit closed-connection exception
            // from the loop.
            LOG.error(ExceptionUtils.getStackTrace(e));
            return new POP3Response(POP3Response.ERR_RESPONSE);
        } catch (Throwable ex) {
            // Other failures, such as a null first reply line, are logged and rethrown.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "TOP Kommando fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        }
    }
}
