/*
 * Handles POP3 USER in an application-scoped CDI bean. The command is accepted only in
 * AUTHENTICATION_READY and only when an argument is given; every other case gets a plain "-ERR".
 * The session moves to AUTHENTICATION_USERSET first. The argument is then parsed by the injected
 * CallerContextParser into a LoginContext, which is stored on the session through MailSessionUtil.
 * The session username is set from that context, and the client gets "+OK".
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.proxy.CallerContextParser;
import de.garvatia.dranovia.clientmodul.proxy.metric.DefaultMetricFactory;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.core.Username;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.UserCmdHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POP3 'USER' command handler.
 */
@ApplicationScoped
public class UserHandler extends UserCmdHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UserHandler.class);

    /**
     * Set only by the container's field injection; neither constructor assigns it.
     */
    @Inject
    private CallerContextParser callerContextParser;

    /**
     * Constructor the container uses, receiving the metric factory as a bean.
     */
    @Inject
    public UserHandler(final MetricFactory factory) {
        super(factory);
    }

    /**
     * Normal-scoped CDI beans need a non-private no-arg constructor for their client proxies; this
     * one supplies a DefaultMetricFactory.
     */
    public UserHandler() {
        super(new DefaultMetricFactory());
    }

    @Override
    public Response onCommand(final POP3Session session, final Request request) {

        try {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando USER");

            final String parameters = request.getArgument();

            if (session.getHandlerState() == POP3Session.AUTHENTICATION_READY && parameters != null) {

                // The state changes before parsing. If parsing fails, the session stays in
                // AUTHENTICATION_USERSET, so a repeated USER gets "-ERR" from the check above.
                session.setHandlerState(POP3Session.AUTHENTICATION_USERSET);

                LoginContext loginContext;
                try {
                    loginContext = callerContextParser.parseLoginInfo("POP3", parameters);
                } catch (Exception ex) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, ex.getMessage());
                    LOG.error(ExceptionUtils.getStackTrace(ex));
                    // The parser's exception message is sent to the client as the error text.
                    return new POP3Response(POP3Response.ERR_RESPONSE, ex.getMessage());
                }

                MailSessionUtil.setLoginContextToSession(session, loginContext);

                // The username comes from the parsed context, not from the raw argument.
                final String user = loginContext.getUsername();
                session.setUsername(Username.of(user));

                LogTool.logOperation(LogTool.LogSeverity.INFO, "Mailserver Verbindung mit Benutzer {}", user);
                return POP3Response.OK;
            }
            // Wrong state or no argument; the session state is left unchanged.
            return POP3Response.ERR;

        } catch (Throwable ex) {
            // Unexpected failures are logged and rethrown to the protocol framework.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "USER Kommando fehlgeschlagen");
            LOG.error(ex.getMessage(), ex);
            throw ex;
        }
    }
}
