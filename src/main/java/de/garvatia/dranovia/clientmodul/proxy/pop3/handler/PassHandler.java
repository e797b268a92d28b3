/*
 * Authenticates a POP3 client by logging in to the upstream mail server with the client's
 * credentials, hooked into the base PASS handling through auth. auth reads the login context from
 * the session, may renew the upstream certificate and opens a POP3 connection. It sends USER and,
 * if that is accepted, stores the connection and login context on the session before sending PASS.
 * A null result tells the base handler the login failed; on success auth records the username, may
 * update version data and returns a DummyMailbox. The stored connection is what the LIST and NOOP
 * handlers use and what the disconnect handler closes.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.core.am.account.ProcessAccountService;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnectionFactory;
import de.garvatia.dranovia.clientmodul.proxy.migration.KimVersionMigrationService;
import de.garvatia.dranovia.clientmodul.proxy.pop3.model.DummyMailbox;
import de.garvatia.dranovia.clientmodul.proxy.util.MailProtocolType;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.RequestScoped;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.james.core.Username;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.AbstractPassCmdHandler;
import org.apache.james.protocols.pop3.mailbox.Mailbox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PassHandler extends AbstractPassCmdHandler {
    private static final Logger LOG = LoggerFactory.getLogger(PassHandler.class);
    private final String PROTOCOL = "POP3";
    private final String SEPARATOR = " ";
    /**
     * TLS key and trust managers handed to the connection factory when the upstream connection is
     * created.
     */
    private final KeyManagerService keyManagerService;
    private final TrustManagerService trustManagerService;
    private final FdMailServerConnectionFactory connectionFactory;
    private final ProcessAccountService accountService;
    private final KimVersionMigrationService pop3MigrationService;
    private final ContextControl contextControl;

    public PassHandler(MetricFactory metricFactory, KeyManagerService keyManagerService,
            TrustManagerService trustManagerService, FdMailServerConnectionFactory connectionFactory,
            ProcessAccountService accountService, DirectoryService directoryService,
            ContextControl contextControl) {
        super(metricFactory);
        this.keyManagerService = keyManagerService;
        this.trustManagerService = trustManagerService;
        this.connectionFactory = connectionFactory;
        this.accountService = accountService;
        // The migration service is built here for POP3 rather than injected; the directory service
        // is used only to construct it.
        this.pop3MigrationService = new KimVersionMigrationService(directoryService, accountService, MailProtocolType.POP3);
        this.contextControl = contextControl;
    }

    @Override
    public Response onCommand(POP3Session session, Request request) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando PASS");
        // The base handler calls auth below and builds the reply from its result.
        Response response = super.onCommand(session, request);

        // Reset the USER command on broken sessions
        if (response.getRetCode().equals("-ERR")) {
            // Clearing the username puts the session back before USER, so after a failed PASS the
            // client must send USER again.
            session.setUsername(null);
        }

        return response;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.apache.james.protocols.pop3.core.AbstractPassCmdHandler#auth(org.apache.james.protocols.pop3.POP3Session,
     * org.apache.james.core.Username, java.lang.String)
     */
    @Override
    protected Mailbox auth(final POP3Session pop3Session, final Username username, String password) {
        FdMailServerConnection fdMailServerConnection = null;
        try {
            // Activates the CDI request scope on this thread before any of the service calls below
            // run.
            contextControl.startContext(RequestScoped.class);

            final LoginContext loginContext = MailSessionUtil.getLoginContextFromSession(pop3Session);
            // The password arrives only with PASS, so it is added to the login context read from
            // the session.
            loginContext.setPassword(password);

            // Called before createMailServerConnection, so any renewal it performs is finished
            // before the upstream connection is opened.
            accountService.maybeRenewFachdienstzertifikat(loginContext.getKonnektorContext(), loginContext.getUsername(), loginContext.getPassword());
            fdMailServerConnection = connectionFactory.createMailServerConnection(loginContext.getUsername(), loginContext.getKonnektorContext(),
                    loginContext.getRemoteHost(), loginContext.getRemotePort(), keyManagerService, trustManagerService,
                    FdMailServerConnectionFactory.FdMailServerProtocol.POP3);
            // USER uses the login context's user name, not the username argument of auth, and
            // exactly one reply line is read.
            fdMailServerConnection.getOutput().println("user " + loginContext.getUsername());
            FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(),
                    SEPARATOR);
            LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
            // On -ERR the output is closed and null returned before the connection is stored on
            // the session.
            if (response.getRcCode().equals("-ERR")) {
                LOG.error("Pop3 user failed: {} {}", response.getRcCode(), response.getMessage());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Senden des Users an den Mailserver ({})",
                        new Object[]{response.getMessage()});
                fdMailServerConnection.getOutput().close();
                return null;
            }
            // wir setzen die Connection zum Fachdienst am ProtocolSession
            MailSessionUtil.setFdMailServerConnectionToSession(pop3Session, fdMailServerConnection);
            // wir setzen den LoginContext am ProtocolSession
            MailSessionUtil.setLoginContextToSession(pop3Session, loginContext);
        } catch (NoSuchAlgorithmException | IOException | KeyManagementException e) {
            // Crypto or I/O failures during setup fail the login with null, closing the output
            // only if the connection had already been created.
            LOG.error(ExceptionUtils.getStackTrace(e));
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim senden des User an den Mailserver ({})",
                    new Object[]{e.getMessage()});
            if (fdMailServerConnection != null) {
                fdMailServerConnection.getOutput().close();
            }
            return null;
        } catch (Throwable ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "PASS Kommando fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            // Other failures, such as runtime exceptions from the services, are logged and
            // rethrown to the base handler.
            throw ex;
        }
        // From here on the connection is stored on the session, so even a failed PASS leaves it
        // there until the disconnect handler closes it.
        try {
            // special characters
            if (MailSessionUtil.hasNonAsciiCharacters(password)) {
                // recode
                password = new String(password.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            }
            fdMailServerConnection.getOutput().println("pass " + password);
            // Two reply lines are read after PASS; the first is only logged and the code of the
            // second alone decides success.
            FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(),
                    SEPARATOR);
            LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
            response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(),
                    SEPARATOR);
            LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
            if (response.getRcCode().equals("-ERR")) {
                LOG.error("Pop3 auth failed: {} {}", response.getRcCode(), response.getMessage());
                LogTool.logOperation(LogTool.LogSeverity.ERROR,
                        "Fehler beim Senden des Passworts an den Mailserver ({})",
                        new Object[]{response.getMessage()});
                // Null is returned without closing the connection, which stays on the session for
                // the disconnect handler.
                return null;
            }
        } catch (IOException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
            // Unlike the first catch, this one writes only the stack trace to the logger and adds
            // no operation log entry.
            return null;
        } catch (Throwable ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "PASS Kommando fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        }

        // The username is set only after upstream accepted the password, together with the
        // non-null mailbox returned below.
        pop3Session.setUsername(username);

        // The login context is read back from the session, where it was stored after USER
        // succeeded.
        pop3MigrationService.maybeUpdateKimVersion(MailSessionUtil.getLoginContextFromSession(pop3Session));

        DummyMailbox dummyMailbox = new DummyMailbox();

        LOG.info("Mailserver authentication successful");
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Mailserver Authentifizierung erfolgreich");
        // hier kann ich zurückgeben was ich will, da ich weiter unten keine Kontrolle an die Mailbox gebe
        // deswegen kann ich jetzt genau die Klasse zurückgeben wie sie benötigt wird (DummyMailbox)
        return dummyMailbox;
    }

    /**
     * Nothing is released here; each session's upstream connection is closed by the disconnect
     * handler.
     */
    @Override
    public void destroy() {
    }

}
