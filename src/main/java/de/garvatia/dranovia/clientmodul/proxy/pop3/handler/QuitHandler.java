/*
 * Handles the POP3 QUIT command for the proxy. If the session has left both pre-login states, the
 * handler removes the messages the client flagged for deletion from the user's mailbox. It then
 * forwards "quit" on the upstream mail server connection stored in the session, reads one reply
 * line, and closes the upstream connection and the mailbox. The client gets one of two fixed
 * responses built once in the static initializer, and both end the session. "+OK" means removal
 * and the upstream quit both succeeded; "-ERR" means something failed. Before login the handler
 * signs off at once and touches neither the mailbox nor the upstream connection.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import com.google.common.collect.ImmutableList;

import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.QuitCmdHandler;
import org.apache.james.protocols.pop3.mailbox.Mailbox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command handler for the POP3 quit command.
 */
public class QuitHandler extends QuitCmdHandler {
    private static final Logger LOG = LoggerFactory.getLogger(QuitCmdHandler.class);
    /**
     * Shared sign-off with end-of-session set. It is returned after a clean quit and for every
     * quit made before login.
     */
    private static final Response SIGN_OFF;
    /**
     * Sign-off for failed removal or a failed upstream quit. It still ends the session, so the
     * client is disconnected either way.
     */
    private static final Response SIGN_OFF_NOT_CLEAN;
    private static final String PROTOCOL = "POP3";
    private static final String SEPARATOR = " ";

    static {
        POP3Response response = new POP3Response("+OK", "POP3 Server (KOM-LE Clientmodul) signing off.");
        // The end-session flag is set before immutable() is called, so the frozen shared response
        // carries it.
        response.setEndSession(true);
        SIGN_OFF = response.immutable();
        response = new POP3Response("-ERR", "Some deleted messages were not removed");
        response.setEndSession(true);
        SIGN_OFF_NOT_CLEAN = response.immutable();
    }

    /**
     * Constructs a new object instance.
     *
     * @param factory metric factory
     */
    public QuitHandler(final MetricFactory factory) {
        super(factory);
    }

    /**
     * Close the connection.
     *
     * @param session the POP3 session object for the currently running POP3 session
     * @param request COMMAND_NAME command argument
     * @return the sign-off response, which ends the session
     *
     */
    @Override
    public Response onCommand(final POP3Session session, final Request request) {

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando QUIT");

        // In AUTHENTICATION_READY or AUTHENTICATION_USERSET the else branch answers directly. Only
        // later states reach the mailbox and the upstream exchange.
        if (session.getHandlerState() != POP3Session.AUTHENTICATION_READY && session.getHandlerState() != POP3Session.AUTHENTICATION_USERSET) {
            // Remove all mails marked as deleted from the mailbox
            List<String> toBeRemoved = session.getAttachment(POP3Session.DELETED_UID_LIST, ProtocolSession.State.Transaction).orElse(ImmutableList.of());

            final Mailbox mailbox = session.getUserMailbox();
            Response response;

            try {
                // The array is sized from the list. An empty deletion list gives an empty array,
                // and remove is still called with it.
                String[] uids = toBeRemoved.toArray(new String[toBeRemoved.size()]);
                mailbox.remove(uids);
                // The clean response is chosen first so that an upstream "-ERR" or any later
                // exception can downgrade it.
                response = SIGN_OFF;
                // Forward QUIT to the mail server
                FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);
                fdMailServerConnection.getOutput().println("quit");
                // The reply is split at a single space into a return code and a message. For
                // example, "-ERR busy" gives code "-ERR", which selects the unclean sign-off.
                FdMailServerResponse fdMailServerResponse = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
                LOG.debug("Fachdienst pop3: {} {}", fdMailServerResponse.getRcCode(), fdMailServerResponse.getMessage());

                if (fdMailServerResponse.getRcCode().equals("-ERR")) {
                    LOG.error("Pop3 quit failed: {} {}", fdMailServerResponse.getRcCode(), fdMailServerResponse.getMessage());
                    response = SIGN_OFF_NOT_CLEAN;
                }
            } catch (Exception ex) {

                // Any exception from remove, the connection lookup or the upstream I/O lands here
                // and only switches the response. The exception itself is not logged.
                response = SIGN_OFF_NOT_CLEAN;
            }  finally {
                // The upstream connection is closed whether the exchange succeeded or not. It is
                // looked up again because the variable inside the try block is out of scope here.
                try {
                    FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);
                    fdMailServerConnection.close();
                }
                catch (IOException e){
                    LOG.error(ExceptionUtils.getStackTrace(e));
                }

            }


            try {
                // The mailbox is closed after the upstream connection. A failure here is only
                // logged and does not change the chosen response.
                mailbox.close();
            } catch (IOException e) {
                LOG.error(ExceptionUtils.getStackTrace(e));
            }
            // The two responses differ only by return code ("+OK" versus "-ERR"), so comparing
            // codes is enough to pick the log message.
            if (StringUtils.equals(response.getRetCode(), SIGN_OFF_NOT_CLEAN.getRetCode())) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "POP3-Verbindung konnte nicht durch Quit geschlossen werden");
            } else {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "POP3-Verbindung durch Quit geschlossen");
            }
            return response;
        } else {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "POP3-Verbindung durch Quit geschlossen");
            // Pre-login quit: nothing was opened by this handler, so the session simply ends with
            // the clean sign-off.
            return SIGN_OFF;
        }
    }
}
