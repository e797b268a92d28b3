/*
 * Handles a POP3 RETR by relaying it over the upstream connection and LoginContext stored on the
 * session (PassHandler puts them there), reading the dot-terminated reply into a MimeMessage and
 * passing it to ReceiveMessageProcess. While that runs, a background thread keeps the upstream
 * connection busy with NOOPs. The processed message is streamed back to the client. A CDI request
 * scope is open for the whole command. Upstream refusals, I/O and parse failures, and other
 * Exceptions become -ERR answers; only non-Exception throwables are rethrown.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsReceiveMessageServiceI;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessageProcess;
import de.garvatia.dranovia.clientmodul.core.util.MemoryUtils;
import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.metric.DefaultMetricFactory;
import de.garvatia.dranovia.clientmodul.proxy.smtp.IntervallNoopSender;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.proxy.util.MimeMessageUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.POP3StreamResponse;
import org.apache.james.protocols.pop3.core.CRLFTerminatedInputStream;
import org.apache.james.protocols.pop3.core.ExtraDotInputStream;
import org.apache.james.protocols.pop3.core.RetrCmdHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles RETR by forwarding it to the upstream server, collecting the multi-line reply,
 * processing the message and streaming the result to the client.
 */
@ApplicationScoped
public class IncomingMessageHandler extends RetrCmdHandler {
    private static final Logger LOG = LoggerFactory.getLogger(IncomingMessageHandler.class);
    /**
     * CRLF both restores the line ends that readLine strips and sets how many characters the
     * terminator trim removes.
     */
    private static final String LINE_BREAK = "\r\n";
    private static final String PROTOCOL = "POP3";
    private static final String SEPARATOR = " ";

    @Inject
    private ContextControl contextControl;

    @Inject
    private ReceiveMessageProcess receiveMessageProcess;

    @Inject
    private DeveloperToolsReceiveMessageServiceI devTools;

    /**
     * Used when the handler is built without injection; it then reports metrics to a
     * DefaultMetricFactory.
     */
    public IncomingMessageHandler() {
        super(new DefaultMetricFactory());
    }

    @Inject
    public IncomingMessageHandler(final MetricFactory metricFactory) {
        super(metricFactory);
    }

    @Override
    public Response onCommand(final POP3Session session, final Request request) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando RETR");
        try {
            // The request scope is stopped in the outer finally, so every return, error answer and
            // rethrow below leaves it closed.
            contextControl.startContext(RequestScoped.class);
            final FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);
            final LoginContext loginContext = MailSessionUtil.getLoginContextFromSession(session);

            // Command and argument go upstream unchanged; the first reply line is the status line,
            // and the message body follows only after it.
            fdMailServerConnection.getOutput().println(request.getCommand() + SEPARATOR + request.getArgument());
            // The status line is split at the first separator into a code such as "+OK" and the
            // remaining text.
            FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(),
                    SEPARATOR);
            LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
            // Only an exact "-ERR" code aborts; any other code is treated as the start of a
            // message.
            if (response.getRcCode().equals("-ERR")) {
                LOG.error("Pop3 retr failed: {} {}", response.getRcCode(), response.getMessage());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Mailempfang ({})",
                        new Object[]{response.getMessage()});
                return POP3Response.ERR;
            }

            final StringBuilder messageStringBuilder = new StringBuilder();
            String reply;
            // Reads until a line that is exactly "."; each line gets CRLF back. A null line means
            // the upstream closed mid-message and ends as an -ERR answer.
            do {
                reply = fdMailServerConnection.getInput().readLine();
                if (reply == null) {
                    throw new IOException("Verbindung zum Fachdienst unerwartet beendet");
                }
                // This undoes dot-stuffing, so "..abc" becomes ".abc". The lone "." terminator is
                // kept here and trimmed after the loop.
                messageStringBuilder.append(reply.startsWith(".") && reply.length() > 1 ? reply.substring(1) : reply)
                        .append(LINE_BREAK);

            } while (!reply.equals("."));
            // The terminator line is not part of the message.
            messageStringBuilder.setLength(messageStringBuilder.length() - (1 + LINE_BREAK.length()));

            // For reply lines "Subject: x", "", "Hi", ".", the trim leaves "Subject:
            // x\r\n\r\nHi\r\n", which is encoded as UTF-8 and parsed with an empty-property
            // Session.
            final MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(messageStringBuilder.toString().getBytes(StandardCharsets.UTF_8)));
            LOG.debug("Fachdienst pop3:" + messageStringBuilder);
            // Once the text is parsed, the builder is no longer needed, so it is emptied before
            // being handed to MemoryUtils.
            messageStringBuilder.setLength(0);
            MemoryUtils.cleanVariable(messageStringBuilder);
            MimeMessage resultMessage;
            // While processing runs, a separate thread sends NOOP upstream every 20 seconds so the
            // upstream connection sees activity during long processing.
            final IntervallNoopSender noopSender = new IntervallNoopSender(IntervallNoopSender.MailProtocol.POP3,
                    fdMailServerConnection, Duration.of(20, ChronoUnit.SECONDS));
            // getMessageID returns null when the header is absent, and that null then appears in
            // the thread name. A MessagingException from it reaches the MessagingException branch.
            Thread noopThread = new Thread(noopSender, "POP3 NOOP Sender <" + message.getMessageID() + ">");
            try {
                noopThread.start();
                // The username passed in is taken from the same LoginContext. Only the returned
                // message is logged and sent to the client.
                resultMessage = receiveMessageProcess.process(loginContext, message, loginContext.getUsername());
                MemoryUtils.cleanVariable(message);
            } finally {
                // Failures while stopping are only logged, so they cannot replace the result or an
                // exception thrown by process.
                try {
                    noopSender.stop();
                    noopThread.interrupt();
                } catch (Exception ex) {
                    LOG.debug("Beende POP3 NOOP Sender");
                }
            }

            // Both logs run after the NOOP thread is stopped, and only headers are logged.
            devTools.logEmailWithoutBody("POP3 verschlüsselte Mail", message);
            devTools.logEmailWithoutBody("POP3 entschlüsselte Mail", resultMessage);

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Mailempfang erfolgreich");
            // Lines that start with "." get a dot added back, which reverses the unstuffing in the
            // read loop. The stream is also made to end with CRLF.
            return new POP3StreamResponse("+OK", "Message follows",
                    new CRLFTerminatedInputStream(new ExtraDotInputStream(
                            MimeMessageUtil.mimeMessageToInputStream(resultMessage))));
        } catch (MessagingException | IOException ioex) {
            // These come from a closed upstream, a read error, or a message that cannot be parsed.
            // The client gets only a fixed text.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Cannot Read input message: {}",
                    new Object[]{ioex.getMessage()});
            return new POP3Response("-ERR", "Mail kann nicht empfangen werden");
        } catch (Exception ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Unerwarteter Fehler");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            return new POP3Response("-ERR", "Ein unerwarteter Fehler ist aufgetreten");
        } catch (Throwable ex) {
            // Only throwables that are not Exceptions reach this branch. They are rethrown after
            // logging, and the finally block still closes the request scope.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Unerwarteter Fehler beim Mailabruf");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        } finally {
            LOG.debug("Stopping Request Scope");
            // Stopping the scope here pairs with the start at the top of the try on every path,
            // including the early -ERR return.
            contextControl.stopContext(RequestScoped.class);
            LOG.debug("Calling Garbage Collector");
            // Runs after every RETR, whether it succeeded or failed.
            System.gc();
        }
    }
}
