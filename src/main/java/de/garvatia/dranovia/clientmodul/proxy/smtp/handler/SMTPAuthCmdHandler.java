package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

import de.garvatia.dranovia.clientmodul.core.exception.ConfigException;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.proxy.CallerContextParser;
import de.garvatia.dranovia.clientmodul.proxy.migration.KimVersionMigrationService;
import de.garvatia.dranovia.clientmodul.proxy.pop3.handler.AuthHandler;
import de.garvatia.dranovia.clientmodul.proxy.util.InvalidUsernameException;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.RequestScoped;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.james.core.Username;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.api.handler.LineHandler;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.apache.james.protocols.smtp.SMTPRetCode;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.core.esmtp.AuthCmdHandler;
import org.apache.james.protocols.smtp.dsn.DSNStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles SMTP AUTH LOGIN and AUTH PLAIN. The SASL payload is decoded here, because the login is
 * the full login string USER#HOST:PORT#MANDANT#CLIENTSYSTEM#WORKPLACE[#KONNEKTOR-ID[#USER-ID]],
 * which James' own handler cannot turn into a Username. The parsed LoginContext is stored in the
 * session before the AuthHooks run, and the hooks get the plain mail address as user name.
 * Hook wiring, the EHLO extension and the AUTH mail parameter are inherited from James.
 */
public class SMTPAuthCmdHandler extends AuthCmdHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SMTPAuthCmdHandler.class);

    private static final String PROTOCOL = "SMTP";
    private static final String SEPARATOR = " ";

    private static final Response AUTH_ABORTED = new SMTPResponse(SMTPRetCode.SYNTAX_ERROR_ARGUMENTS,
            DSNStatus.getStatus(DSNStatus.PERMANENT, DSNStatus.SECURITY_AUTH) + " Authentication aborted").immutable();
    private static final Response ALREADY_AUTH = new SMTPResponse(SMTPRetCode.BAD_SEQUENCE,
            DSNStatus.getStatus(DSNStatus.PERMANENT, DSNStatus.DELIVERY_OTHER)
                    + " User has previously authenticated.  Further authentication is not required!").immutable();
    private static final Response SYNTAX_ERROR = new SMTPResponse(SMTPRetCode.SYNTAX_ERROR_ARGUMENTS,
            DSNStatus.getStatus(DSNStatus.PERMANENT, DSNStatus.DELIVERY_INVALID_ARG)
                    + " Usage: AUTH (authentication type) <challenge>").immutable();
    private static final Response AUTH_READY_PLAIN =
            new SMTPResponse(SMTPRetCode.AUTH_READY, "OK. Continue authentication").immutable();
    private static final Response AUTH_READY_USERNAME_LOGIN =
            new SMTPResponse(SMTPRetCode.AUTH_READY, "VXNlcm5hbWU6").immutable();
    private static final Response AUTH_READY_PASSWORD_LOGIN =
            new SMTPResponse(SMTPRetCode.AUTH_READY, "UGFzc3dvcmQ6").immutable();
    private static final Response UNKNOWN_AUTH_TYPE =
            new SMTPResponse(SMTPRetCode.PARAMETER_NOT_IMPLEMENTED, "Unrecognized Authentication Type").immutable();
    private static final Response INVALID_USERNAME = new SMTPResponse(SMTPRetCode.AUTH_FAILED,
            DSNStatus.getStatus(DSNStatus.PERMANENT, "7.8") + " Invalid username").immutable();
    private static final Response INVALID_KONNEKTOR = new SMTPResponse(SMTPRetCode.AUTH_FAILED,
            DSNStatus.getStatus(DSNStatus.PERMANENT, "7.8") + " Invalid konnektor").immutable();

    private final CallerContextParser contextParser;
    /**
     * May be null, then no KIM version migration runs after a successful login.
     */
    private final KimVersionMigrationService smtpMigrationService;

    public SMTPAuthCmdHandler(CallerContextParser contextParser, KimVersionMigrationService smtpMigrationService) {
        this.contextParser = contextParser;
        this.smtpMigrationService = smtpMigrationService;
    }

    @Override
    public Response onCommand(SMTPSession session, Request request) {
        return doAUTH(session, request.getArgument());
    }

    /**
     * Rejects a second AUTH once a username is set. Then it splits the argument at the first space
     * into the mechanism and an optional initial response.
     */
    private Response doAUTH(SMTPSession session, String argument) {
        if (session.getUsername() != null) {
            return ALREADY_AUTH;
        }
        if (argument == null) {
            return SYNTAX_ERROR;
        }

        String initialResponse = null;
        if (argument.indexOf(SEPARATOR) > 0) {
            initialResponse = argument.substring(argument.indexOf(SEPARATOR) + 1);
            argument = argument.substring(0, argument.indexOf(SEPARATOR));
        }
        String authType = argument.toUpperCase(Locale.US);

        if (AUTH_TYPE_PLAIN.equals(authType) && session.getConfiguration().isPlainAuthEnabled()) {
            if (initialResponse == null) {
                // The client's next line carries the Base64 credentials.
                session.pushLineHandler(new AbstractSMTPLineHandler() {
                    @Override
                    protected Response onCommand(SMTPSession session, String line) {
                        session.popLineHandler();
                        return doPlainAuth(session, line);
                    }
                });
                return AUTH_READY_PLAIN;
            }
            return doPlainAuth(session, initialResponse.trim());
        } else if (AUTH_TYPE_LOGIN.equals(authType) && session.getConfiguration().isPlainAuthEnabled()) {
            if (initialResponse == null) {
                session.pushLineHandler(new AbstractSMTPLineHandler() {
                    @Override
                    protected Response onCommand(SMTPSession session, String line) {
                        session.popLineHandler();
                        return doLoginAuthUser(session, line);
                    }
                });
                return AUTH_READY_USERNAME_LOGIN;
            }
            return doLoginAuthUser(session, initialResponse.trim());
        }
        LOG.info("AUTH method {} is an unrecognized authentication type", authType);
        return UNKNOWN_AUTH_TYPE;
    }

    /**
     * SASL PLAIN: "[authzid]\0authcid\0password". Empty parts are dropped, so two parts are login
     * and password, three parts authorization identity, login and password.
     */
    private Response doPlainAuth(SMTPSession session, String line) {
        List<String> parts;
        try {
            parts = Arrays.stream(AuthHandler.decodeBase64(line).split("\0"))
                    .filter(part -> !part.isBlank())
                    .toList();
        } catch (IllegalArgumentException e) {
            LOG.error("Parsing Error", e);
            return new SMTPResponse(SMTPRetCode.SYNTAX_ERROR_ARGUMENTS, "Could not decode parameters for AUTH PLAIN");
        }
        if (parts.size() == 2) {
            return doAuth(session, parts.get(0), parts.get(1), AUTH_TYPE_PLAIN);
        } else if (parts.size() == 3) {
            return doAuth(session, parts.get(1), parts.get(2), AUTH_TYPE_PLAIN);
        }
        return new SMTPResponse(SMTPRetCode.SYNTAX_ERROR_ARGUMENTS, "Could not decode parameters for AUTH PLAIN");
    }

    /**
     * SASL LOGIN, first step: decodes the login and asks for the password. A login that cannot be
     * decoded is kept as null and answered after the password step.
     */
    private Response doLoginAuthUser(SMTPSession session, String line) {
        String loginInfo;
        try {
            loginInfo = AuthHandler.decodeBase64(line);
        } catch (IllegalArgumentException e) {
            loginInfo = null;
        }
        final String user = loginInfo;
        session.pushLineHandler(new AbstractSMTPLineHandler() {
            @Override
            protected Response onCommand(SMTPSession session, String line) {
                session.popLineHandler();
                return doLoginAuthPass(session, user, line);
            }
        });
        return AUTH_READY_PASSWORD_LOGIN;
    }

    private Response doLoginAuthPass(SMTPSession session, String loginInfo, String line) {
        String pass;
        try {
            pass = AuthHandler.decodeBase64(line);
        } catch (IllegalArgumentException e) {
            pass = null;
        }
        return doAuth(session, loginInfo, pass, AUTH_TYPE_LOGIN);
    }

    /**
     * Parses the login string into a LoginContext, keeps the password in it and stores it in the
     * session. The AuthHooks then run with the mail address and the password; the first hook that
     * does not decline decides the reply. After a successful login (235) the KIM version migration
     * runs.
     */
    private Response doAuth(SMTPSession session, String loginInfo, String pass, String authType) {
        if (loginInfo == null || pass == null) {
            return new SMTPResponse(SMTPRetCode.SYNTAX_ERROR_ARGUMENTS, "Could not decode parameters for AUTH " + authType);
        }

        LoginContext ctx;
        try {
            // An invalid username or an unknown Konnektor ends AUTH here, before any upstream
            // connection is made.
            ctx = contextParser.parseLoginInfo(PROTOCOL, loginInfo);
        } catch (InvalidUsernameException ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, ex.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(ex));
            return INVALID_USERNAME;
        } catch (ConfigException ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, ex.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(ex));
            return INVALID_KONNEKTOR;
        }
        // The hooks read the login context from the session, so it must be complete and stored
        // before they run.
        ctx.setPassword(pass);
        MailSessionUtil.setLoginContextToSession(session, ctx);

        // Gives request-scoped beans (Konnektor clients, VZD) an active context for the upstream
        // login and the version update.
        BeanProvider.getContextualReference(ContextControl.class).startContext(RequestScoped.class);

        Response response = doAuthTest(session, Username.of(ctx.getUsername()), pass, authType);

        if (smtpMigrationService != null && SMTPRetCode.AUTH_OK.equals(response.getRetCode())) {
            smtpMigrationService.maybeUpdateKimVersion(MailSessionUtil.getLoginContextFromSession(session));
        }
        return response;
    }

    /**
     * Decodes each raw client line with the session charset. A line "*" aborts the exchange.
     */
    private abstract static class AbstractSMTPLineHandler implements LineHandler<SMTPSession> {

        @Override
        public Response onLine(SMTPSession session, byte[] line) {
            String l = new String(line, session.getCharset());
            if (l.equals("*\r\n")) {
                session.popLineHandler();
                return AUTH_ABORTED;
            }
            return onCommand(session, l);
        }

        protected abstract Response onCommand(SMTPSession session, String line);
    }
}
