/*
 * Proxies an SMTP client to an upstream mail server through Apache James SMTP hooks: doAuth opens
 * and logs in an upstream connection, doMail acknowledges MAIL FROM locally, onMessage runs the
 * message through SendMessageProcess and then sends MAIL FROM, RCPT TO and DATA upstream, and
 * doQuit ends both sides. The bean is application scoped and shared, so per-session state
 * (upstream connection, LoginContext, NOOP sender thread, MAIL arguments, RCPT commands) lives in
 * the SMTPSession via MailSessionUtil. onMessage needs what a successful doAuth stored. A NOOP
 * thread keeps the link alive between login and delivery and is stopped before the main thread
 * writes again.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

import de.garvatia.dranovia.clientmodul.core.am.account.ProcessAccountService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsSendMessageServiceI;
import de.garvatia.dranovia.clientmodul.core.dto.Recipient;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.mail.SendMessageProcess;
import de.garvatia.dranovia.clientmodul.core.mail.SendMessageResult;
import de.garvatia.dranovia.clientmodul.core.mail.exception.SendMessageException;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnectionFactory;
import de.garvatia.dranovia.clientmodul.proxy.smtp.IntervallNoopSender;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.proxy.util.NoopSenderSessionValue;
import de.garvatia.dranovia.clientmodul.util.be.common.MailProtocolUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.james.core.MailAddress;
import org.apache.james.core.MaybeSender;
import org.apache.james.core.Username;
import org.apache.james.protocols.api.OidcSASLConfiguration;
import org.apache.james.protocols.smtp.MailEnvelope;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.hook.AuthHook;
import org.apache.james.protocols.smtp.hook.HookResult;
import org.apache.james.protocols.smtp.hook.HookReturnCode;
import org.apache.james.protocols.smtp.hook.QuitHook;
import org.apache.james.protocols.smtp.hook.SimpleHook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Handler für Outgoing Messages Bekommt auf Grundlage der Authentifizierung eine offene Verbindung zum Mailserver.
 * Ausgehende Mail wird an den dem MailDienst übergeben (sendMessage) und anschließend an den Mailserver versendet.
 */
@ApplicationScoped
public class OutgoingMessageHandler extends SimpleHook implements AuthHook, QuitHook {

    /**
     * Returned to the client by doMail, which acknowledges MAIL FROM without forwarding it; the
     * upstream checks in this class compare against the literal "250" instead.
     */
    private static final String SMTP_OK = "250";
    private static final Logger LOG = LoggerFactory.getLogger(OutgoingMessageHandler.class);
    /**
     * Handed to FdMailServerResponse together with each raw reply line; getRcCode() and
     * getMessage() then give the code and text that this class compares and forwards.
     */
    private static final String SEPARATOR = " ";
    /**
     * Sent instead of the upstream's own text when the password step is rejected, while the
     * upstream reply code is kept for the client.
     */
    private static final String AUTH_FAILED_MESSAGE = "5.7.8 Authentication credentials invalid";
    /**
     * Paired with 454 when connecting, TLS setup or reading the greeting throws, which signals a
     * temporary failure the client may retry.
     */
    private static final String CONNECTION_NOT_POSSIBLE = "4.7.0 Temporary authentication failure";
    /**
     * Paired with 550 in onMessage when no RCPT command could be forwarded or every forwarded one
     * was rejected; DATA is not sent in either case.
     */
    private static final String NO_VALID_RECIPIENTS = "5.1.1 No valid recipients accepted by mail server";
    private static final String LOG_MESSAGE_FACHDIENST_SMTP = "Fachdienst smtp: {} {}";
    private static final String LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT = "SMTP Returncode {} wird an den Mailclient gesendet.";
    private static final String PROTOCOL = "SMTP";
    /**
     * Pattern für EHLO-Antworten vom Server.
     * Erkennt Zwischenzeilen wie "250-STARTTLS" oder "250-AUTH PLAIN LOGIN".
     * Diese Zeilen haben ein Dash (-) hinter der 250 und dürfen nicht als letzte Zeile gelten.
     */
    private static final Pattern PATTERN_EHLO_LINES_BETWEEN =
            Pattern.compile("^250\\s*+\\p{Pd}\\s*+[^\\r\\n]*$", Pattern.CASE_INSENSITIVE);
    /**
     * Pattern für EHLO-Antworten vom Server.
     * Erkennt letzte Zeile einer EHLO-Antwort wie "250 Hello" oder "250 SIZE...".
     * Diese Zeilen haben ein Leerzeichen hinter der 250 und signalisieren das Ende der EHLO-Antwort.
     */
    private static final Pattern PATTERN_EHLO_FINAL_LINE =
            Pattern.compile("^250(?!\\s*+\\p{Pd})\\b[^\\r\\n]*$", Pattern.CASE_INSENSITIVE);
    /**
     * Pattern für V-SMTP Antworten vom Server.
     * Erkennt Zwischenzeilen der Mehrzeiligen Antwort auf das Greeting, wie "220-XXX ESMTP ...".
     * Diese Zeilen haben ein Dash (-) hinter der 220 und dürfen nicht als letzte Zeile gelten.
     */
    private static final Pattern PATTERN_GREETING_LINES_BETWEEN =
            Pattern.compile("^220\\s*+\\p{Pd}\\s*+[^\\r\\n]*$", Pattern.CASE_INSENSITIVE);
    /**
     * Pattern für V-SMTP Antworten vom Server.
     * Erkennt die letzte Zeile der Mehrzeiligen Antwort auf das Greeting, wie "220 XXX ESMTP ...".
     * Diese Zeilen haben ein Leerzeichen hinter der 220 und signalisieren das Ende des Greetings.
     */
    private static final Pattern PATTERN_GREETING_FINAL_LINE =
            Pattern.compile("^220(?!\\s*+\\p{Pd})\\b[^\\r\\n]*$", Pattern.CASE_INSENSITIVE);

    /**
     * Turns the client's message into the message actually sent upstream plus optional DSN
     * messages; it may throw SendMessageException, which carries a reply code and an optional
     * error mail.
     */
    @Inject
    private SendMessageProcess sendMessageProcess;

    /**
     * The key and trust managers are not used here directly but are handed to the connection
     * factory, both on first login and on reconnect, for the TLS setup of the upstream connection.
     */
    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private TrustManagerService trustManagerService;

    /**
     * Opens the upstream connection for a user, KonnektorContext, host and port; the result stays
     * open across commands and is kept in the session, not in this shared bean.
     */
    @Inject
    private FdMailServerConnectionFactory connectionFactory;

    /**
     * Used only in onMessage's finally block to stop the request context after each delivery
     * attempt, so request-scoped beans do not outlive one message.
     */
    @Inject
    private ContextControl ctxControl;

    /**
     * Called before each new upstream login in doAuth to renew the certificate if needed;
     * reconnectAndReAuth does not call it.
     */
    @Inject
    private ProcessAccountService accountService;

    /**
     * Logs the original message, the processed message and every DSN without their bodies.
     */
    @Inject
    private DeveloperToolsSendMessageServiceI devTools;

    /**
     * The bean holds no per-session resources; connections and NOOP threads live in the session
     * and are closed by doQuit or on the failure paths of doAuth and onMessage.
     */
    @Override
    public void destroy() {
        // nothing to do
    }

    /**
     * Wird für die Verarbeitung des Greetings benötigt. Muss jedoch nicht weiter verarbeitet werden.
     *
     * @param session der Mail sessionext
     * @param helo    Der helo Befehl
     * @return immer DECLINED
     */
    @Override
    public HookResult doHelo(SMTPSession session, String helo) {
        // DECLINED lets the protocol stack's own HELO/EHLO handling answer the client; the
        // upstream EHLO is sent separately, inside doAuth.
        return HookResult.DECLINED;
    }

    /**
     * SASL is not proxied, so the AUTH path through doAuth is the only one that opens an upstream
     * connection.
     */
    @Override
    public HookResult doSasl(SMTPSession smtpSession, OidcSASLConfiguration oidcSASLConfiguration, String initialResponse) {
        // return HookResult.DECLINED to indicate that the command was told to be
        // ignored. The corresponding {@link org.apache.james.protocols.api.handler.CommandDispatcher}
        // will continue calling the next handler.
        return HookResult.DECLINED;
    }

    /**
     * The LoginContext already in the session supplies the upstream user, KonnektorContext, host
     * and port, while the password the client typed is what goes upstream. Steps run in a fixed
     * order: certificate renewal, connect, greeting, EHLO, then AUTH LOGIN with three round trips
     * expecting 334, 334 and 235. Any rejection closes the connection and passes a deny result to
     * the client; only after 235 is the connection stored in the session and the NOOP thread
     * started.
     */
    @Override
    public HookResult doAuth(final SMTPSession smtpSession,
                             final Username username,
                             final String password) {

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Mailserver Verbindung mit Benutzer {}", username.asString());

        // Read first because every upstream parameter comes from it; the username argument of
        // doAuth is only logged and set on the session, never sent upstream.
        final LoginContext loginContext = MailSessionUtil.getLoginContextFromSession(smtpSession);

        // Set before the upstream login is tried, so the session carries it on the failure paths
        // as well.
        smtpSession.setUsername(username);

        // Declared outside the try because the second try block below keeps using the same
        // connection.
        final FdMailServerConnection fdMailServerConnection;
        // Only setup errors (NoSuchAlgorithmException, IOException, KeyManagementException) are
        // mapped to a 454 reply; any other Throwable is logged and rethrown to the protocol stack.
        try {
            // zunächst wird das Fachdienstzertifkat ggf. erneuert
            accountService.maybeRenewFachdienstzertifikat(
                    loginContext.getKonnektorContext(),
                    loginContext.getUsername(),
                    loginContext.getPassword());

            // Verbindung zum Fachdienst erstellen (nicht via try-with-resources, da die Verbindung geöffnet bleiben muss)
            fdMailServerConnection = connectionFactory.createMailServerConnection(
                    loginContext.getUsername(),
                    loginContext.getKonnektorContext(),
                    loginContext.getRemoteHost(),
                    loginContext.getRemotePort(),
                    keyManagerService,
                    trustManagerService,
                    FdMailServerConnectionFactory.FdMailServerProtocol.SMTP
            );

            // Greeting verarbeiten
            HookResult greetingErrorHookResult = handleGreeting(fdMailServerConnection);
            // A non-null result means handleGreeting has already closed the connection and built
            // the client's reply, for example 421 when the stream ended before any greeting.
            if (greetingErrorHookResult != null) {
                return greetingErrorHookResult;
            }
        } catch (NoSuchAlgorithmException | IOException | KeyManagementException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler bei der Mailserver Verbindung: {}", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            // 454 is a temporary failure code, so the client is told to retry later rather than
            // that its credentials are wrong.
            String code = "454";
            LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, code);
            return HookResult.builder()
                    .smtpReturnCode(code)
                    .smtpDescription(CONNECTION_NOT_POSSIBLE)
                    .hookReturnCode(HookReturnCode.deny())
                    .build();
        } catch (Throwable ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Authentifizierung fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        }

        FdMailServerResponse response;
        // From here on each failure path must close the connection itself, because it is not yet
        // stored in the session and doQuit could not find it later.
        try {
            // EHLO senden – bei Fehler hat handleEhlo die Verbindung bereits geschlossen
            HookResult ehloErrorHookResult = handleEhlo(fdMailServerConnection);
            if (ehloErrorHookResult != null) {
                return ehloErrorHookResult;
            }

            // AUTH LOGIN expects a 334 challenge before the username and another before the
            // password, each answered with one Base64 line.
            fdMailServerConnection.getOutput().println("AUTH LOGIN");
            response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
            LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());
            // Any reply other than 334 means the upstream refuses AUTH LOGIN; its code and text
            // are handed to the client unchanged.
            if (!"334".equals(response.getRcCode())) {
                try {
                    fdMailServerConnection.close();
                } catch (IOException ignored) {
                }
                return HookResult.builder()
                        .smtpReturnCode(response.getRcCode())
                        .smtpDescription(response.getMessage())
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            }
            // Username
            fdMailServerConnection.getOutput().println(
                    Base64.getEncoder().encodeToString(loginContext.getUsername().getBytes(StandardCharsets.UTF_8)));
            // The username comes from the LoginContext; for example "user" goes out as the UTF-8
            // Base64 line "dXNlcg==", and the upstream must answer 334 again to ask for the
            // password.
            response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
            LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());
            if (!"334".equals(response.getRcCode())) {
                try {
                    fdMailServerConnection.close();
                } catch (IOException ignored) {
                }
                return HookResult.builder()
                        .smtpReturnCode(response.getRcCode())
                        .smtpDescription(response.getMessage())
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            }
            // Password
            fdMailServerConnection.getOutput().println(
                    Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
            // The password sent upstream is the one the client supplied to this AUTH, not the one
            // stored in the LoginContext; reconnectAndReAuth uses the stored one.
            response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
            LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());
            // 235 is the only success code; for any other code the close below is not wrapped in
            // its own try, so an IOException from it is handled by the catch further down, which
            // returns DENY.
            if (!response.getRcCode().equals("235")) { // 235 = authorized
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "SMTP auth failed: {} {}", response.getRcCode(), response.getMessage());
                LOG.error("SMTP auth failed: {} {}", response.getRcCode(), response.getMessage());
                fdMailServerConnection.close();
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Mailserver Authentifizierung fehlgeschlagen");
                LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, response.getRcCode());
                return HookResult.builder()
                        .smtpReturnCode(response.getRcCode())
                        .smtpDescription(AUTH_FAILED_MESSAGE)
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            } else {
                // Storing the connection and the LoginContext is what lets onMessage and doQuit
                // find them later; doQuit treats a session without a stored connection as never
                // logged in upstream.
                MailSessionUtil.setFdMailServerConnectionToSession(smtpSession, fdMailServerConnection);
                MailSessionUtil.setLoginContextToSession(smtpSession, loginContext);
            }
        } catch (IOException e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Mailserver Authentifizierung fehlgeschlagen: {}", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            // Closed here because the connection has not yet been stored in the session.
            try {
                fdMailServerConnection.close();
            } catch (IOException ex) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Mailserververbindung konnte nicht geschlossen werden: {}", ex.getMessage());
                LOG.error(ExceptionUtils.getStackTrace(ex));
            }
            return HookResult.DENY;
        } catch (Throwable ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Authentifizierung fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        }

        LOG.info("Mailserver authentication successful");
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Mailserver Authentifizierung erfolgreich");
        LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, response.getRcCode());

        // Start NOOP sender after successful authentication.
        final IntervallNoopSender noopSender =
                new IntervallNoopSender(
                        IntervallNoopSender.MailProtocol.SMTP,
                        fdMailServerConnection,
                        Duration.of(1, ChronoUnit.SECONDS));
        // The NOOP sender gets the same connection the main thread uses, with the one-second
        // interval built just above, which is why onMessage and doQuit stop it before writing; the
        // thread name includes the current thread's name so log lines can be matched to the
        // session.
        final Thread noopThread =
                new Thread(noopSender, "SMTP NOOP Sender <" + Thread.currentThread().getName() + ">");
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Starte NOOP Sender um Verbindung offen zu halten");
        noopThread.start();
        // Both the sender and its Thread are stored so stopNoopSenderAndWait can end the loop and
        // then join the thread.
        MailSessionUtil.setNoopSenderToSession(
                smtpSession, new NoopSenderSessionValue(noopSender, noopThread));

        // The client receives the upstream's 235 code and text, and ok() completes its AUTH
        // command.
        return HookResult.builder()
                .smtpReturnCode(response.getRcCode())
                .smtpDescription(response.getMessage())
                .hookReturnCode(HookReturnCode.ok())
                .build();
    }

    /**
     * Liest das SMTP-Greeting einschließlich Fortsetzungszeilen (z.B. "220-hostname" Zeilen).
     *
     * @param fdMailServerConnection Verbindung zum Fachdienst
     * @return HookResult bei Fehler, sonst null (weiter mit EHLO)
     */
    private HookResult handleGreeting(FdMailServerConnection fdMailServerConnection) throws IOException {
        // The first line decides the outcome: end of stream gives 421, a line starting with 554
        // gives 554 with the whole line as text, and any other non-220 line gives its first
        // whitespace-separated token as code, for example "421 busy" gives 421. Each of these
        // closes the connection before returning.
        String greet = fdMailServerConnection.getInput().readLine();
        // greet can be null at this point, hence the guard before splitting off the first token
        // for the log.
        LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, greet != null ? greet.split("\\s+", 2)[0] : "null", greet);
        if (greet == null) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "SMTP Greeting nicht erhalten (EOF)");
            try { fdMailServerConnection.close(); } catch (IOException ignore) {}
            return HookResult.builder()
                    .smtpReturnCode("421")
                    .smtpDescription("Service not available")
                    .hookReturnCode(HookReturnCode.deny())
                    .build();
        } else if (greet.startsWith("554")) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "SMTP Greeting 554 erhalten: {}", greet);
            try { fdMailServerConnection.close(); } catch (IOException ignore) {}
            return HookResult.builder()
                    .smtpReturnCode("554")
                    .smtpDescription(greet)
                    .hookReturnCode(HookReturnCode.deny())
                    .build();
        } else if (!greet.startsWith("220")) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "SMTP Greeting (220) nicht erhalten: {}", greet);
            try { fdMailServerConnection.close(); } catch (IOException ignore) {}
            return HookResult.builder()
                    .smtpReturnCode(greet.split("\\s+", 2)[0])
                    .smtpDescription(greet)
                    .hookReturnCode(HookReturnCode.deny())
                    .build();
        } else if (PATTERN_GREETING_LINES_BETWEEN.matcher(greet).matches()) {
            // Lese bis zur Finalzeile ("220 ..."), um das Laufende Greeting ("220-<hostname>") abzuschließen
            String greetingLine;
            // Reached only for a continuation line such as "220-host ESMTP": lines are read until
            // PATTERN_GREETING_FINAL_LINE matches, for example "220 host ready". Because the
            // \p{Pd} class matches any Unicode dash and spaces are allowed before it, "220 - x"
            // also counts as a continuation. If the stream ends inside the loop it stops and null
            // is still returned, so EHLO follows.
            do {
                greetingLine = fdMailServerConnection.getInput().readLine();
                if (greetingLine == null) {
                    break;
                } else {
                    LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, greetingLine.split("\\s+", 2)[0], greetingLine);
                }
            } while (!PATTERN_GREETING_FINAL_LINE.matcher(greetingLine).matches());
        }
        // null tells the caller the greeting is complete; a single-line "220 ..." greeting reaches
        // here without any further read.
        return null;
    }

    /**
     * Sende EHLO und verarbeite Mehrzeilen-Antwort bis die Finalzeile erkannt wird.
     *
     * @param fdMailServerConnection Verbindung zum Fachdienst
     * @return HookResult mit Fehler, sonst null wenn AUTH-Capability erkannt wurde
     */
    private HookResult handleEhlo(FdMailServerConnection fdMailServerConnection) {
        // Unlike handleGreeting, IOExceptions are caught here instead of thrown, so callers only
        // test the result for null; every failure path closes the connection first.
        try {
            // Set when any reply line contains AUTH, tested as a substring of the upper-cased
            // line, so its position in the line does not matter.
            boolean receivedAuthInEhlo = false;
            // The EHLO name is fixed and does not depend on what the client sent in its own HELO
            // or EHLO.
            fdMailServerConnection.getOutput().println("EHLO fachdienst");

            // Erste Zeile muss OK sein
            String firstLine = fdMailServerConnection.getInput().readLine();
            // End of stream before any reply is answered with 451, a local processing error.
            if (firstLine == null) {
                try { fdMailServerConnection.close(); } catch (IOException ignore) {}
                return HookResult.builder()
                        .smtpReturnCode("451")
                        .smtpDescription("Requested action aborted: local error in processing")
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            }
            FdMailServerResponse ehloResponse = new FdMailServerResponse(firstLine, SEPARATOR);
            LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, ehloResponse.getRcCode(), ehloResponse.getMessage());
            // Only the start of the parsed code is checked, so a code token that continues past
            // 250 still passes; anything else is reported as 502 because the upstream did not
            // accept EHLO.
            if (!ehloResponse.getRcCode().startsWith("250")) {
                try { fdMailServerConnection.close(); } catch (IOException ignore) {}
                return HookResult.builder()
                        .smtpReturnCode("502")
                        .smtpDescription("Upstream does not support ESMTP (EHLO)")
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            }

            // prüfe auf AUTH Capability in der ersten Zeile
            if (firstLine.toUpperCase().contains("AUTH")) {
                receivedAuthInEhlo = true;
            }

            // Wenn die Erste Zeile nicht bereits die letzte Zeile war, lese weitere Zeilen bis die EHLO Antwort vollständig ist
            if (!PATTERN_EHLO_FINAL_LINE.matcher(firstLine).matches()) {
                String line;
                // Reads until the final line or end of stream; at end of stream the loop simply
                // ends and the AUTH flag collected so far decides the result.
                while ((line = fdMailServerConnection.getInput().readLine()) != null) {
                        LOG.debug("Fachdienst smtp (EHLO): {}", line);

                    final String lineUpperCase = line.toUpperCase();

                    // Erwartet werden nur Zeilen mit 250, alles andere ist ein Fehler
                    if (!lineUpperCase.startsWith("250")) {
                        try {
                            fdMailServerConnection.close();
                        } catch (IOException ignore) {}
                        LogTool.logOperation(LogTool.LogSeverity.ERROR, "EHLO nicht akzeptiert: {}", line);
                        return HookResult.builder()
                                .smtpReturnCode("451")
                                .smtpDescription("EHLO response incomplete")
                                .hookReturnCode(HookReturnCode.deny())
                                .build();
                    }

                    // prüfe auf AUTH Capability
                    if (lineUpperCase.contains("AUTH")) {
                        receivedAuthInEhlo = true;
                    }

                    // Lesen beenden, wenn dies die letzte Zeile ist
                    if (!PATTERN_EHLO_LINES_BETWEEN.matcher(lineUpperCase).matches()
                            && PATTERN_EHLO_FINAL_LINE.matcher(lineUpperCase).matches()) {
                        break;
                    }
                }
            }

            // Without an advertised AUTH no login is attempted: the connection is closed and 502
            // is returned, which ends doAuth and, as an exception, reconnectAndReAuth.
            if (receivedAuthInEhlo) {
                return null;
            } else {
                try {
                    fdMailServerConnection.close();
                } catch (IOException ignore) {}
                LOG.info("SMTP Returncode {} wird an den Mailclient gesendet.", "502");
                return HookResult.builder()
                        .smtpReturnCode("502")
                        .smtpDescription("5.5.1 AUTH not available (not advertised by upstream)")
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            }
        } catch (IOException e) {
            // Any read or write failure during EHLO closes the connection and yields the stack's
            // generic DENY result.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ehlo fehlgeschlagen: {}", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            try {
                fdMailServerConnection.close();
            } catch (IOException ex) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Mailserververbindung konnte nicht geschlossen werden: {}", ex.getMessage());
                LOG.error(ExceptionUtils.getStackTrace(ex));
            }
            return HookResult.DENY;
        }
    }

    /**
     * Wenn Smp-Server den MAIL FROM Befehl erhält, wird das an die Session weitergeleitet und Proxy schickt ok zurück.
     *
     * @param session    SmtpSession
     * @param maybeSender maybeSender
     * @return Smtp ok
     */
    @Override
    public HookResult doMail(SMTPSession session, MaybeSender maybeSender) {
        // Nothing is sent upstream here; onMessage sends MAIL FROM only after processing, when the
        // final message size is known and the SIZE argument can be rewritten.
        LogTool.logOperation(LogTool.LogSeverity.INFO, "MAIL FROM wurde protokolliert und Parameter gespeichert. 250 OK wird an den Client gesendet.");
        LOG.debug("Sende 250 OK an Client für MAIL FROM");
        return HookResult.builder()
                .smtpReturnCode(SMTP_OK)
                .smtpDescription("OK")
                // internal SMTP commands are sent back directly to Mail Client
                .hookReturnCode(HookReturnCode.deny())
                .build();
    }

    /**
     * Wenn eine Mail eingeht, wird sie verschlüsselt und anschließend an den Fachdienst versendet.
     *
     * @param session SmtpSession
     * @param mail    MailEnvelope
     * @return Ok, wenn Mail verschlüsselt und an den Fachdienst versendet wurde
     */
    @Override
    public HookResult onMessage(SMTPSession session, MailEnvelope mail) {
        // Both values are stored in the session by doAuth, so this method depends on a successful
        // AUTH earlier in the same session.
        FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);
        LoginContext loginContext = MailSessionUtil.getLoginContextFromSession(session);
        try {
            Properties props = new Properties();
            // An empty Properties object is enough because this JavaMail Session only serves to
            // parse the incoming bytes, not to send anything.
            Session s = Session.getInstance(props);

            MimeMessage inputMessage = new MimeMessage(s, mail.getMessageInputStream());
            MaybeSender maybeSender = mail.getMaybeSender();

            // mailFrom is null for a null sender (MAIL FROM:<>), and setSender is then called with
            // null instead of an address.
            final String mailFrom = maybeSender.isNullSender() ? null : maybeSender.get().asString();

            inputMessage.setSender(mailFrom == null ? null : new InternetAddress(mailFrom));

            // Recipients come from the envelope RCPT addresses rather than the headers, so
            // recipients that appear only in the envelope are included.
            List<Recipient> recipients = mail.getRecipients()
                    .stream()
                    .map(mailAddress -> new Recipient(mailAddress.asString()))
                    .collect(Collectors.toList());

            // Verarbeite Nachricht und wickele das NOOP-Sender-Stoppen + Thread-Join in einem finally ab,
            // damit garantiert keine Race Condition entsteht – der NOOP-Sender darf definitiv nicht mehr
            // in die Verbindung schreiben, wenn der Main-Thread weitermacht.
            SendMessageResult sendMessageResult = null;
            // Fetched before processing so the finally below can stop the NOOP thread even when
            // process throws.
            NoopSenderSessionValue noopSenderValue = MailSessionUtil.getNoopSenderFromSession(session);
            try {
                sendMessageResult = sendMessageProcess.process(
                        loginContext, inputMessage, recipients, mailFrom);
            } finally {
                // After this returns, the NOOP thread has been told to stop and joined for at most
                // 5 seconds, so the checks and writes that follow normally run alone on the
                // connection.
                stopNoopSenderAndWait(noopSenderValue);
            }

            // Nach der Nachrichtenverarbeitung: FD-Verbindung auf Abbruch prüfen, BEVOR irgendein MAIL-Befehl gesendet wird
            if ((noopSenderValue != null && noopSenderValue.getNoopSender().isConnectionDead())
                    || fdMailServerConnection.isDead()) {
                // The connection counts as dead if either the NOOP sender noticed a failure while
                // processing ran or the connection itself reports it; both flags are logged below.
                LogTool.logOperation(LogTool.LogSeverity.INFO,
                        "FD-Verbindung nach Nachrichtenverarbeitung tot – starte Reconnect vor MAIL FROM");
                LOG.warn("FD-Verbindung tot (NOOP-Sender: {}, Socket: {}), starte Reconnect",
                        noopSenderValue != null && noopSenderValue.getNoopSender().isConnectionDead(),
                        fdMailServerConnection.isDead());
                try {
                    // The old connection is kept aside and closed only after the new one is
                    // authenticated; reconnectAndReAuth has already put the new one into the
                    // session, so doQuit later closes the live one. No new NOOP sender is started
                    // for it.
                    final FdMailServerConnection oldConnection = fdMailServerConnection;
                    fdMailServerConnection = reconnectAndReAuth(loginContext, session);
                    try {
                        oldConnection.close();
                    } catch (IOException ignore) {
                    }
                } catch (IOException reconnectEx) {
                    // The reconnect threw before the assignment, so the variable still holds the
                    // old connection, which is what gets closed; the client receives a temporary
                    // 451.
                    return buildReconnectErrorResponse(fdMailServerConnection, reconnectEx);
                }
            }

            // Jetzt ist fdMailServerConnection lebendig und gehört nur dem Main-Thread.
            // MAIL FROM mit der tatsächlichen Größe der verschlüsselten Mail senden.
            MimeMessage finalMessage = sendMessageResult.getMessage();
            // The size is measured on the processed message returned by SendMessageProcess, not on
            // the client's original, and feeds the SIZE argument of the upstream MAIL FROM.
            long finalMailSize = MimeUtils.size(finalMessage);
            LOG.info("Finale Mailgröße: {} Byte", finalMailSize);

            // Written to the session because mailCmd takes its MAIL arguments from the session,
            // not from a parameter.
            final String finalArgs = buildFinalMailFromArgs(session, finalMailSize);
            MailSessionUtil.setSmtpMailCmdArgumentSession(session, finalArgs);

            LOG.debug("Sende MAIL FROM an Fachdienst mit finalen Parametern (Args='{}').", finalArgs);
            FdMailServerResponse mailFromResponse;
            try {
                // MAIL FROM goes upstream only now, after processing and any reconnect; anything
                // but 250 closes the connection and passes the upstream reply to the client.
                mailFromResponse = mailCmd(fdMailServerConnection, mail.getMaybeSender(), session);
                if (!mailFromResponse.getRcCode().equals("250")) {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "SMTP mail failed: {} {}", mailFromResponse.getRcCode(), mailFromResponse.getMessage());
                    LOG.error("SMTP mail failed: {} {}", mailFromResponse.getRcCode(), mailFromResponse.getMessage());
                    fdMailServerConnection.close();
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Festlegen des Senders fehlgeschlagen");
                    LOG.info("SMTP Returncode {} wird an den Mailclient gesendet.", mailFromResponse.getRcCode());
                    return HookResult.builder()
                            .smtpReturnCode(mailFromResponse.getRcCode())
                            .smtpDescription(mailFromResponse.getMessage())
                            .hookReturnCode(HookReturnCode.deny())
                            .build();
                }
            } catch (IOException e) {
                // A failed read or write leaves the upstream protocol state unknown, so the
                // connection is closed and 451 asks the client to retry.
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Festlegen des Senders fehlgeschlagen: {}", e.getMessage());
                LOG.error(ExceptionUtils.getStackTrace(e));
                try {
                    fdMailServerConnection.close();
                } catch (IOException ignore) {
                }
                LOG.info("SMTP Returncode 451 wird an den Mailclient gesendet..");
                return HookResult.builder()
                        .smtpReturnCode("451")
                        .smtpDescription("Local error in processing")
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            }

            // Logged only after MAIL FROM succeeded, so a rejected MAIL FROM leaves no message log
            // here.
            devTools.logEmailWithoutBody("SMTP original Mail", inputMessage);
            devTools.logEmailWithoutBody("SMTP verschlüsselte Mail", sendMessageResult.getMessage());

            // send rcpt
            final int[] rcptResult = doSendRcptCommands(fdMailServerConnection, session, sendMessageResult.getMessage());
            // Index 0 holds the number of RCPT commands forwarded, index 1 the number the upstream
            // accepted with 250, 251 or 252.
            final int rcptSentCount = rcptResult[0];
            final int rcptAcceptedCount = rcptResult[1];
            // If the session holds no RCPT commands at all, neither 550 check below fires and DATA
            // is sent.
            final int sessionRcptCount = MailSessionUtil.getRcptCommands(session).size();

            // Example: three RCPT commands in the session but none of their addresses in the
            // processed message's To, Cc or Bcc gives a sent count of 0, so 550 is returned and
            // DATA is never sent.
            if (rcptSentCount == 0 && sessionRcptCount > 0) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Keine RCPT-Kommandos an Fachdienst gesendet, obwohl {} in der Session vorhanden – Nachricht wird nicht gesendet", sessionRcptCount);
                LOG.error("rcptSentCount=0 bei {} Session-RCPT-Kommandos. Empfänger nicht in verschlüsselter Nachricht enthalten? DATA wird nicht gesendet.", sessionRcptCount);
                fdMailServerConnection.close();
                LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, "550");
                return HookResult.builder()
                        .smtpReturnCode("550")
                        .smtpDescription(NO_VALID_RECIPIENTS)
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            }

            // Example: two commands forwarded and both answered 550 gives an accepted count of 0;
            // with even one accepted recipient the message is sent and the rejected ones are only
            // logged.
            if (rcptSentCount > 0 && rcptAcceptedCount == 0) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Kein Empfänger vom Fachdienst akzeptiert – Nachricht wird nicht gesendet");
                LOG.error("Alle {} RCPT TO wurden vom Fachdienst abgelehnt. DATA wird nicht gesendet.", rcptSentCount);
                fdMailServerConnection.close();
                LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, "550");
                return HookResult.builder()
                        .smtpReturnCode("550")
                        .smtpDescription(NO_VALID_RECIPIENTS)
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            }

            // send data
            final FdMailServerResponse dataResponse = dataCmd(fdMailServerConnection, sendMessageResult.getMessage());
            // dataCmd returns the DATA command's own reply when it is not 354, so this check
            // catches a refused DATA command as well as a refused message.
            if (!dataResponse.getRcCode().equals("250")) {
                LOG.error("SMTP data failed: {} {}", dataResponse.getRcCode(), dataResponse.getMessage());
                fdMailServerConnection.close();
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Senden der Mail fehlgeschlagen: {} - {}", dataResponse.getRcCode(), dataResponse.getMessage());
                LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, dataResponse.getRcCode());
                return HookResult.builder()
                        .smtpReturnCode(dataResponse.getRcCode())
                        .smtpDescription(dataResponse.getMessage())
                        .hookReturnCode(HookReturnCode.deny())
                        .build();
            }

            // Verarbeite DSN zum Versenden ...
            if (!sendMessageResult.getDsnMessages().isEmpty()) {
                // Each DSN needs its own transaction: RSET ends the finished one and clears the
                // session's mail data, then sendDsnMail runs MAIL FROM, RCPT TO and DATA. DSN
                // failures are only logged and do not change the reply to the client.
                for (MimeMessage dsn : sendMessageResult.getDsnMessages()) {
                    // Reset Mail für DSN
                    doRset(fdMailServerConnection, session);
                    // und sende die Nachricht
                    devTools.logEmailWithoutBody("Versendete Fehlermail", dsn);
                    sendDsnMail(session, mail, fdMailServerConnection, dsn);
                }
            }

            LOG.info("Send message successful");
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Nachricht wurde erfolgreich versandt");
            LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, sendMessageResult.getStatus());

            // The reply code comes from SendMessageResult.getStatus() while the text is the
            // upstream's DATA reply, so the code the client sees need not be the upstream's 250.
            return HookResult.builder()
                    .smtpReturnCode(String.valueOf(sendMessageResult.getStatus()))
                    .smtpDescription(dataResponse.getMessage())
                    .hookReturnCode(HookReturnCode.ok())
                    .build();
        } catch (MessagingException | IOException e) {
            // Parse and I/O failures close the connection and return the stack's generic DENY; no
            // RSET is sent on this path.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Senden der Mail fehlgeschlagen: {}", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            try {
                fdMailServerConnection.close();
            } catch (IOException ex) {
                LOG.error(ExceptionUtils.getStackTrace(ex));
            }
            return HookResult.DENY;
        } catch (SendMessageException e) {
            // SendMessageException carries its own reply code and may carry an error mail; after
            // RSET the error mail is sent to the envelope sender in a fresh transaction, then the
            // connection is closed. replaceUmlauts is applied to the exception text before it
            // becomes the SMTP reply description.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Senden der Mail fehlgeschlagen {}", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            try {
                // Rücksetzen des Mailprozesses zum Durchführen des Mailversandes der Fehlermail
                doRset(fdMailServerConnection, session);

                // Wenn Zusatz-Error Mail verfügbar wird lediglich diese zurückgesendet.
                if (e.getErrMail() != null) {
                    sendDsnMail(session, mail, fdMailServerConnection, e.getErrMail());
                }
                // danach Verbindung schließen
                fdMailServerConnection.close();
            } catch (Exception ex) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Versenden der DSN: {}", ex.getMessage());
                LOG.error(ExceptionUtils.getStackTrace(ex));
            }
            LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, e.getReturnCode());
            return HookResult.builder()
                    .smtpReturnCode(String.valueOf(e.getReturnCode()))
                    .smtpDescription(MailProtocolUtils.replaceUmlauts(e.getMessage()))
                    .hookReturnCode(HookReturnCode.deny())
                    .build();
        } catch (Exception e) {
            // Any other Exception, for example a RuntimeException from processing, leads to RSET
            // and close, then 451 so the client may retry.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Senden der Mail ist mit einem unerwarteten fehlgeschlagen: {}", e.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(e));
            try {
                doRset(fdMailServerConnection, session);
                fdMailServerConnection.close();
            } catch (Exception ex) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Zurücksetzen der Fachdienstverbindung: {}", ex.getMessage());
                LOG.error(ExceptionUtils.getStackTrace(ex));
            }
            String code = "451"; // Temporary error occurred, command aborted
            LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, code);
            return HookResult.builder()
                    .smtpReturnCode(code)
                    .smtpDescription("Beim Versand ist ein unerwarteter Fehler aufgetreten")
                    .hookReturnCode(HookReturnCode.deny())
                    .build();
        } catch (Throwable ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Mailversand fehlgeschlagen");
            LOG.error(ExceptionUtils.getStackTrace(ex));
            throw ex;
        } finally {
            // Runs on every exit, including the early returns above: the session's mail data is
            // cleared and the request context is stopped even when delivery failed. System.gc()
            // only requests a collection, which the JVM may ignore.
            MailSessionUtil.clearMailSession(session);
            LOG.debug("Stopping Request Scope");
            try {
                ctxControl.stopContext(RequestScoped.class);
            } catch (Exception finallyEx) {
                LOG.error("Fehler beim Beenden des Request-Scope: {}", finallyEx.getMessage());
                LOG.error(ExceptionUtils.getStackTrace(finallyEx));
            }
            LOG.debug("Calling Garbage Collector");
            System.gc();
        }
    }

    /**
     * Sende Reset an Mailserver
     *
     * @param fdMailServerConnection
     */
    private void doRset(final FdMailServerConnection fdMailServerConnection, final SMTPSession session) {
        // Every failure, including a missing reply, is logged and swallowed, so callers continue
        // regardless; the RSET reply code is logged but not checked, and the session's mail data
        // is cleared only when the exchange did not throw.
        try {
            LOG.debug("Versende RSET an Fachdienst");
            fdMailServerConnection.getOutput().println("rset");
            final FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
            LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());
            MailSessionUtil.clearMailSession(session);
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Reset durchgeführt");
        } catch (Exception ex) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "RSET Kommando fehlgeschlagen: {}", ex.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(ex));
        }
    }

    /**
     * Sendet die übergebene DSN-Nachricht
     *
     * @param mail                   Mailobjekt
     * @param fdMailServerConnection Verbindung zum Fachdienst Mailserver
     * @param dsnMail                Fehlermail-Message mit DSN-Eintrag
     */
    private void sendDsnMail(final SMTPSession session, final MailEnvelope mail, final FdMailServerConnection fdMailServerConnection, final MimeMessage dsnMail) {
        try {
            // The DSN is addressed to the original envelope sender, so a mail sent with MAIL
            // FROM:<> has no address to return it to.
            if (mail.getMaybeSender().isNullSender()) {
                LOG.warn("DSN wird nicht versendet, da kein Absender vorhanden ist (MAIL FROM:<>).");
                return;
            }
            // saveChanges brings headers such as Content-Type and MIME-Version in line with the
            // content before the message is serialized.
            dsnMail.saveChanges();
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dsnMail.writeTo(baos);
            final String dsnText = new String(baos.toByteArray());

            // Versende MAIL FROM Nachricht
            FdMailServerResponse response = mailCmd(fdMailServerConnection, mail.getMaybeSender(), session);
            // A failed MAIL FROM or RCPT TO closes the connection and returns without sending
            // DATA; the caller gets no indication of it.
            if (!response.getRcCode().equals("250")) {
                LOG.error("SMTP mail failed: {} {}", response.getRcCode(), response.getMessage());
                fdMailServerConnection.close();
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Festlegen des Senders fehlgeschlagen: {} - {}", response.getRcCode(), response.getMessage());
                LOG.error("DSN kann nicht versendet werden – MAIL FROM fehlgeschlagen ({} {}). RCPT/DATA werden nicht gesendet.", response.getRcCode(), response.getMessage());
                return;
            }

            // Versende RCPT TO Nachricht
            response = rcptCmd(fdMailServerConnection, mail.getMaybeSender().get());
            if (!response.getRcCode().equals("250")) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "SMTP rcpt failed: {} {}", response.getRcCode(), response.getMessage());
                LOG.error("SMTP rcpt failed: {} {}", response.getRcCode(), response.getMessage());
                fdMailServerConnection.close();
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Festlegen des Mailempfänger fehlgeschlagen: {} - {}", response.getRcCode(), response.getMessage());
                LOG.error("DSN kann nicht versendet werden – RCPT TO fehlgeschlagen ({} {}). DATA wird nicht gesendet.", response.getRcCode(), response.getMessage());
                return;
            }

            // Versende DATA Nachricht
            response = dataCmd(fdMailServerConnection, dsnMail);
            // A rejected DATA is only logged; the connection stays open in that case.
            if (!response.getRcCode().equals("250")) {
                LOG.error("SMTP data failed: {} {}", response.getRcCode(), response.getMessage());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Senden der Mail fehlgeschlagen: {} - {}", response.getRcCode(), response.getMessage());
            } else {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Fehlermail versendet");
            }
        } catch (IOException | MessagingException ex) {
            // I/O and message errors are logged and swallowed, so DSN delivery never changes the
            // reply onMessage gives the client.
            LOG.error(ExceptionUtils.getStackTrace(ex));
        }
    }

    /**
     * Was passieren soll, wenn die Verbindung geschlossen wird. Also auch vom Mailclient zum Proxy.
     *
     * @param smtpSession SmtpSession
     * @return Ein HookResult Objekt
     */
    @Override
    public HookResult doQuit(SMTPSession smtpSession) {
        // A null connection means doAuth never stored one, for example when the client quits
        // before authenticating or after a failed AUTH; then 221 is answered locally.
        final FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(smtpSession);
        if (fdMailServerConnection != null) {
            // The NOOP thread is stopped and joined before QUIT is written, so no NOOP line can be
            // written between QUIT and its reply.
            stopNoopSenderAndWait(MailSessionUtil.getNoopSenderFromSession(smtpSession));
            try {
                fdMailServerConnection.getOutput().println("quit");
                final FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
                LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());
                // 221 is the expected closing reply; any other code is passed back with deny, yet
                // the finally below still clears the session and closes the connection.
                if (!response.getRcCode().equals("221")) {
                    LOG.error("SMTP quit failed: {} {}", response.getRcCode(), response.getMessage());
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "SMTP quit fehlgeschlagen: {} - {}", response.getRcCode(), response.getMessage());
                    LOG.info(LOG_MESSAGE_SMTP_RETURNCODE_SENT_TO_MAILCLIENT, response.getRcCode());
                    return HookResult.builder()
                            .smtpReturnCode(response.getRcCode())
                            .smtpDescription(response.getMessage())
                            .hookReturnCode(HookReturnCode.deny())
                            .build();
                }
                LogTool.logOperation(LogTool.LogSeverity.INFO, "SMTP-Verbindung durch Quit geschlossen");
                // The upstream's 221 is passed to the client and the client connection is marked
                // for disconnect.
                return HookResult.builder()
                        .smtpReturnCode(response.getRcCode())
                        .smtpDescription(response.getMessage())
                        .hookReturnCode(HookReturnCode.disconnected(HookReturnCode.Action.NONE))
                        .build();
            } catch (IOException e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "SMTP quit fehlgeschlagen: {}", e.getMessage());
                LOG.error(ExceptionUtils.getStackTrace(e));
            } finally {
                // Runs after both returns above and after an IOException, so once QUIT has been
                // tried the upstream connection is closed on every path.
                MailSessionUtil.clearMailSession(smtpSession);
                try {
                    fdMailServerConnection.close(); // stoppt NOOP-Sender und schließt Verbindung
                } catch (IOException e) {
                    LOG.error(ExceptionUtils.getStackTrace(e));
                }
            }
            // Reached only after an IOException; the client is disconnected with the stack's
            // default result.
            return HookResult.DISCONNECT;
        } else {
            MailSessionUtil.clearMailSession(smtpSession); // stoppt NOOP-Sender und schließt Verbindung
            LogTool.logOperation(LogTool.LogSeverity.INFO, "SMTP-Verbindung durch Quit geschlossen");
            return HookResult.builder()
                    .smtpReturnCode("221")
                    .smtpDescription("2.0.0 bye")
                    .hookReturnCode(HookReturnCode.disconnected(HookReturnCode.Action.NONE))
                    .build();
        }
    }

    /**
     * Sendet die MAIL FROM Nachricht mit vollständiger Benutzer-Mail-Adresse
     *
     * @param fdMailServerConnection Verbindung zum Fachdienst
     * @param sender                 Sender der Nachricht (inkl. @doamin)
     * @throws IOException Bei IO Fehler
     */
    private FdMailServerResponse mailCmd(final FdMailServerConnection fdMailServerConnection, final MaybeSender sender, final SMTPSession session) throws IOException {

        // die zusätzlichen Mailparameter aus Client-MAIL-FROM werden an den nachgelagerten Mailserver weitergegeben
        String arg = MailSessionUtil.getSmtpMailCmdArgumentFromSession(session);
        if (arg == null) {
            arg = "";
        }
        LOG.debug("MAIL arguments: " + arg);

        // Absenderadresse einfügen
        fdMailServerConnection.getOutput().println(
                "mail from:<" +
                        sender.asString() +
                        ">" +
                        (StringUtils.isBlank(arg) ? "" : " " + arg));
        final FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
        LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());
        return response;
    }

    /**
     * Schickt für jeden im MimeMessage vorgegebenen Empfänger einen separaten RCPT TO Befehl zum Server
     *
     * @param fdMailServerConnection Verbindung zum Server
     * @param session                Session mit den gespeicherten RCPT TO Befehlen des Clients
     * @param message                inuhlaltliche Message die nun gesendet werden soll
     * @throws MessagingException Bei Fehlerhaftem MailMessage Objekt
     * @throws IOException        Bei IO Fehler
     */
    private int[] doSendRcptCommands(final FdMailServerConnection fdMailServerConnection, final SMTPSession session, final MimeMessage message) throws MessagingException, IOException {
        // Sammle alle Mail-Adressen aus dem Nachrichteninhalt !
        // (bereits expandierter und verschlüsselt)
        final List<String> allRecipients = new ArrayList<>();
        // Addresses are taken from the processed message's To, Cc and Bcc headers; a null array
        // means that header is absent.
        final InternetAddress[] toRecipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.TO);
        final InternetAddress[] ccRecipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.CC);
        final InternetAddress[] bccRecipients = (InternetAddress[]) message.getRecipients(Message.RecipientType.BCC);
        if (toRecipients != null) {
            allRecipients.addAll(Stream.of(toRecipients).map(InternetAddress::getAddress)
                    .map(StringUtils::lowerCase).collect(Collectors.toList()));
        }
        if (ccRecipients != null) {
            allRecipients.addAll(Stream.of(ccRecipients).map(InternetAddress::getAddress)
                    .map(StringUtils::lowerCase).collect(Collectors.toList()));
        }
        if (bccRecipients != null) {
            allRecipients.addAll(Stream.of(bccRecipients).map(InternetAddress::getAddress)
                    .map(StringUtils::lowerCase).collect(Collectors.toList()));
        }

        int sentCount = 0;
        int acceptedCount = 0;

        // Sende nur die RCPT-Befehle, deren Empfänger in der verschlüsselten
        // Nachricht enthalten sind. Verhindert Orphan-Rollen und andere nicht
        // verschlüsselte Empfänger aus der Session.
        for (RecipientCommand cmd : MailSessionUtil.getRcptCommands(session)) {
            if (allRecipients.contains(StringUtils.lowerCase(cmd.getReceiverMail()))) {
                LOG.debug("Sending RCPT for {} to MTA", cmd.getReceiverMail());
                fdMailServerConnection.getOutput().println(cmd.getCommand());
                sentCount++;
                final FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
                LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());
                if (isPositiveRcptResponse(response.getRcCode())) {
                    acceptedCount++;
                    LOG.debug("RCPT akzeptiert für {} ({})", cmd.getReceiverMail(), response.getRcCode());
                } else {
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fachdienst hat RCPT für {} abgelehnt: {} {}", cmd.getReceiverMail(), response.getRcCode(), response.getMessage());
                    LOG.warn("RCPT abgelehnt für {}: {} {}", cmd.getReceiverMail(), response.getRcCode(), response.getMessage());
                }
            }
        }
        LOG.debug("RCPT-Ergebnis: {} gesendet, {} akzeptiert (von {} in der Session)", sentCount, acceptedCount, MailSessionUtil.getRcptCommands(session).size());
        return new int[]{sentCount, acceptedCount};
    }

    private static boolean isPositiveRcptResponse(final String rcCode) {
        // 250 means accepted, 251 that the server will forward to another address, 252 that it
        // cannot verify the address but will try; every other code, including temporary 4xx
        // replies, counts as rejected.
        return "250".equals(rcCode) || "251".equals(rcCode) || "252".equals(rcCode);
    }

    /**
     * Sende einen RCPT Befehl
     *
     * @param fdMailServerConnection Verbindung zum Fahcdienst
     * @param rcpt                   Empfänger mit genauer Adresse(inkl Domain)
     * @throws IOException Bei IO Fehler
     */
    private FdMailServerResponse rcptCmd(final FdMailServerConnection fdMailServerConnection, final MailAddress rcpt) throws IOException {
        // Used only for DSNs, where the single recipient is the original sender; the client's RCPT
        // commands go through doSendRcptCommands instead.
        fdMailServerConnection.getOutput().println("rcpt to:<" + rcpt.asString() + ">");
        final FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
        LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());
        return response;
    }

    /**
     * Sende Data-Kommando, gefolgt von der Nachricht, gefolgt von einem letzten "."
     *
     * @param fdMailServerConnection Verbindung aum Fachdienst
     * @param message                Nachricht, die gesendet werden soll
     * @throws MessagingException Bei MailFehler
     * @throws IOException        Bei IO Fehler
     */
    private FdMailServerResponse dataCmd(final FdMailServerConnection fdMailServerConnection, final MimeMessage message) throws MessagingException, IOException {
        // The body may only follow a 354 reply; on any other code that reply is returned unchanged
        // and nothing more is written.
        fdMailServerConnection.getOutput().println("data");
        FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), SEPARATOR);
        LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());

        // RFC 5321: DATA antwortet mit 354 (Start mail input). Ohne 354 darf der Mail-Body
        // NICHT gesendet werden, sonst sprechen Client und Server nicht mehr dasselbe Protokoll.
        if (!"354".equals(response.getRcCode())) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR,
                    "DATA-Kommando nicht mit 354 bestätigt: {} {} – Mail-Body wird NICHT gesendet",
                    response.getRcCode(), response.getMessage());
            LOG.error("DATA ohne 354 abgelehnt: {} {}. Mail-Body wird nicht übertragen.",
                    response.getRcCode(), response.getMessage());
            return response;
        }

        // The message is serialized and then dot-stuffed: every line starting with a dot gets a
        // second one, so ".hidden" becomes "..hidden" and a body line that is only "." cannot end
        // DATA early. stream.toString() decodes the bytes with the platform default charset.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        message.writeTo(stream);
        String str = stream.toString();
        str = str.replaceAll("(?m)^\\.", "..");
        fdMailServerConnection.getOutput().println(str);

        // A line holding a single dot ends the mail data; the reply read next is the upstream's
        // verdict on the message, which callers expect to be 250.
        fdMailServerConnection.getOutput().println(".");
        String fdresponse = fdMailServerConnection.getInput().readLine();
        response = new FdMailServerResponse(fdresponse, SEPARATOR);

        LOG.debug(LOG_MESSAGE_FACHDIENST_SMTP, response.getRcCode(), response.getMessage());
        return response;
    }

    /**
     * Baut die finalen MAIL FROM-Parameter zusammen: Client-Parameter aus der Session,
     * ein bereits vorhandenes SIZE-Token wird entfernt und mit der tatsächlichen Mailgröße ersetzt.
     */
    private String buildFinalMailFromArgs(final SMTPSession session, final long finalMailSize) {
        // Example: stored args "BODY=8BITMIME SIZE=1234 SMTPUTF8" and size 5678: the
        // case-insensitive replace turns " SIZE=1234" into one space, leaving a double space that
        // is collapsed, giving "BODY=8BITMIME SMTPUTF8", and the result is "BODY=8BITMIME SMTPUTF8
        // SIZE=5678". With no stored args the result is just "SIZE=5678".
        final String origArgs = MailSessionUtil.getOriginalMailFromArgs(session);
        String finalArgs = origArgs == null ? "" : origArgs.trim();
        // Ersetze vorhandenes SIZE-Token (nimm alles vor und inkl. führender Whitespaces korrekt)
        finalArgs = finalArgs.replaceAll("(?i)(^|\\s)SIZE=\\d+(?=\\s|$)", " ").replaceAll("\\s{2,}", " ").trim();
        // A size of 0 or less leaves SIZE out entirely, because any client-supplied SIZE has
        // already been removed above.
        if (finalMailSize > 0) {
            finalArgs = finalArgs.isEmpty() ? ("SIZE=" + finalMailSize) : (finalArgs + " SIZE=" + finalMailSize);
            LOG.debug("SIZE-Parameter des Clients wird angepasst zu: {} Byte (Args='{}').", finalMailSize, finalArgs);
        } else {
            LOG.debug("SIZE wird nicht gesetzt, da keine Größe ermittelt werden konnte.");
        }
        return finalArgs;
    }

    /**
     * Baut eine SMTP 451-Antwort nach fehlgeschlagenem Reconnect.
     */
    private HookResult buildReconnectErrorResponse(final FdMailServerConnection conn, final IOException cause) {
        // Called with the old connection, since reconnectAndReAuth closes its own new connection
        // when it fails.
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Reconnect zum Fachdienst fehlgeschlagen – Mail kann nicht zugestellt werden: {}", cause.getMessage());
        LOG.error("Reconnect nach NOOP-Sender-Fehler fehlgeschlagen", cause);
        try {
            conn.close();
        } catch (IOException ignore) {}
        return HookResult.builder()
                .smtpReturnCode("451")
                .smtpDescription("4.4.1 Fachdienst temporaer nicht erreichbar")
                .hookReturnCode(HookReturnCode.deny())
                .build();
    }

    /**
     * Stoppt den NOOP-Sender und wartet auf den Thread-Join, um Race Conditions zu vermeiden.
     */
    private void stopNoopSenderAndWait(final NoopSenderSessionValue noopSenderValue) {
        // null means no NOOP sender was stored for the session, for example when AUTH never
        // succeeded.
        if (noopSenderValue != null) {
            try {
                // stop() asks the loop to end, interrupt() breaks any sleep or wait the thread is
                // in, and join waits at most 5000 ms; after a timeout the method returns anyway.
                noopSenderValue.getNoopSender().stop();
                noopSenderValue.getThread().interrupt();
                noopSenderValue.getThread().join(5000);
            } catch (InterruptedException joinInterrupt) {
                // Restores the calling thread's interrupt flag, which was cleared when join threw.
                Thread.currentThread().interrupt();
                LOG.warn("join() auf NOOP-Sender-Thread wurde unterbrochen");
            } catch (Exception ex) {
                LOG.warn("Fehler beim Stoppen des NOOP-Senders", ex);
            }
        }
    }

    /**
     * Stellt eine neue FD-Verbindung her und führt die volle SMTP-Authentifizierung durch
     * (Greeting → EHLO → AUTH LOGIN → Benutzername → Passwort).
     * Die neue Verbindung wird in der SMTP-Session gespeichert.
     *
     * @param loginContext gespeicherte Login-Daten für den Fachdienst
     * @param session      SMTP-Session, in die die neue Verbindung geschrieben wird
     * @return die neue, authentifizierte FachdienstMailserver-Verbindung
     * @throws IOException wenn Verbindung oder Authentifizierung fehlschlägt
     */
    private FdMailServerConnection reconnectAndReAuth(final LoginContext loginContext, final SMTPSession session) throws IOException {
        // Repeats doAuth's upstream handshake without certificate renewal and without starting a
        // NOOP sender, using the password stored in the LoginContext; every failure becomes an
        // IOException, so onMessage handles reconnect errors in a single catch.
        FdMailServerConnection conn;
        boolean success = false;
        try {
            conn = connectionFactory.createMailServerConnection(
                    loginContext.getUsername(), loginContext.getKonnektorContext(),
                    loginContext.getRemoteHost(), loginContext.getRemotePort(),
                    keyManagerService, trustManagerService,
                    FdMailServerConnectionFactory.FdMailServerProtocol.SMTP
            );
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // TLS setup errors are wrapped so that callers only deal with IOException.
            throw new IOException("Reconnect: TLS-Initialisierung fehlgeschlagen: " + e.getMessage(), e);
        }
        try {
            // Greeting und EHLO – Fehler führen zum finally, das die Verbindung schließt.
            final HookResult greetResult = handleGreeting(conn);
            // handleGreeting and handleEhlo close the connection themselves on failure; their
            // HookResult is dropped and only the fact of failure is turned into an exception.
            if (greetResult != null) {
                throw new IOException("Reconnect: Greeting fehlgeschlagen");
            }
            final HookResult ehloResult = handleEhlo(conn);
            if (ehloResult != null) {
                throw new IOException("Reconnect: EHLO fehlgeschlagen");
            }

            // AUTH LOGIN
            conn.getOutput().println("AUTH LOGIN");
            FdMailServerResponse resp = new FdMailServerResponse(conn.getInput().readLine(), SEPARATOR);
            if (!"334".equals(resp.getRcCode())) {
                throw new IOException("Reconnect: AUTH LOGIN fehlgeschlagen: " + resp.getRcCode());
            }
            conn.getOutput().println(
                    Base64.getEncoder().encodeToString(loginContext.getUsername().getBytes(StandardCharsets.UTF_8)));
            resp = new FdMailServerResponse(conn.getInput().readLine(), SEPARATOR);
            if (!"334".equals(resp.getRcCode())) {
                throw new IOException("Reconnect: AUTH Benutzername fehlgeschlagen: " + resp.getRcCode());
            }
            conn.getOutput().println(
                    Base64.getEncoder().encodeToString(loginContext.getPassword().getBytes(StandardCharsets.UTF_8)));
            resp = new FdMailServerResponse(conn.getInput().readLine(), SEPARATOR);
            if (!"235".equals(resp.getRcCode())) {
                throw new IOException("Reconnect: Authentifizierung fehlgeschlagen: " + resp.getRcCode());
            }

            LogTool.logOperation(LogTool.LogSeverity.INFO, "Reconnect erfolgreich – neue FD-Verbindung nach Verbindungsabbruch authentifiziert");
            LOG.info("Reconnect nach NOOP-Sender-Fehler erfolgreich");

            // Neue Verbindung in der Session speichern, damit mailCmd den FD-Server in einem
            // definierten authentifizierten Zustand antrifft – niemals den alten toten Socket.
            MailSessionUtil.setFdMailServerConnectionToSession(session, conn);
            // success is set only after the session update, so any exception up to this point
            // triggers the cleanup in finally.
            success = true;
            return conn;
        } finally {
            // Closes the half-opened connection on failure unless isDead() already reports it
            // gone; on success it is left open for onMessage.
            if (!success && !conn.isDead()) {
                try {
                    conn.close();
                } catch (IOException ignore) {}
            }
        }
    }

}
