/*
 * Handles the POP3 AUTH command for the PLAIN mechanism by passing the client's credentials on to
 * a remote POP3 mail server. doAUTH splits the argument into mechanism and optional initial
 * response. Without an initial response it pushes a line handler and answers "+", so the client's
 * next line goes to doPlainAuthPass. doPlainAuthPass decodes the Base64 credentials and resolves a
 * LoginContext through the caller-context parser, then stores it in the session. authenticateUser
 * reads that context back, opens the backend connection and sends "user" and "pass". On success
 * the session gets a DummyMailbox, UID lists and TRANSACTION state, and the version migration runs
 * inside a started request context.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import com.google.common.collect.ImmutableSet;

import de.garvatia.dranovia.clientmodul.core.am.account.ProcessAccountService;
import de.garvatia.dranovia.clientmodul.core.exception.ConfigException;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.core.vzd.DirectoryService;
import de.garvatia.dranovia.clientmodul.proxy.CallerContextParser;
import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnectionFactory;
import de.garvatia.dranovia.clientmodul.proxy.migration.KimVersionMigrationService;
import de.garvatia.dranovia.clientmodul.proxy.pop3.model.DummyMailbox;
import de.garvatia.dranovia.clientmodul.proxy.util.InvalidUsernameException;
import de.garvatia.dranovia.clientmodul.proxy.util.MailProtocolType;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.RequestScoped;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.StringTokenizer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.james.core.Username;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.api.handler.LineHandler;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.AbstractPOP3CommandHandler;
import org.apache.james.protocols.pop3.mailbox.MessageMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthHandler extends AbstractPOP3CommandHandler {

  private static final Logger LOG = LoggerFactory.getLogger(AuthHandler.class);

  /**
   * AUTH is the only command registered for this handler, and getImplCommands hands back this set.
   */
  private static final Collection<String> COMMANDS =
      ImmutableSet.of("AUTH");

  private final static String PROTOCOL = "POP3";
  private final static String SEPARATOR = " ";

  /**
   * These responses are immutable, so one instance can be shared by every session and every call.
   */
  private static final Response ALREADY_AUTH =
      new POP3Response(POP3Response.ERR_RESPONSE, "User has previously authenticated. Further authentication is not required!").immutable();
  private static final Response SYNTAX_ERROR =
      new POP3Response(POP3Response.ERR_RESPONSE, "Usage: AUTH (authentication type) <challenge>").immutable();
  private static final Response UNKNOWN_AUTH_TYPE =
      new POP3Response(POP3Response.ERR_RESPONSE, "Unsupported Auth Type").immutable();

  private CallerContextParser ctxParser;
  private final ProcessAccountService accountService;
  private final FdMailServerConnectionFactory connectionFactory;
  private final KimVersionMigrationService pop3MigrationService;
  private final KeyManagerService keyManagerService;
  private final TrustManagerService trustManagerService;
  private final ContextControl contextControl;

  /**
   * The migration service is built here for the POP3 protocol type rather than injected, and
   * directoryService is used only to build it.
   */
  public AuthHandler(final CallerContextParser parser, final ProcessAccountService accountService,
      final FdMailServerConnectionFactory connectionFactory, DirectoryService directoryService,
      final KeyManagerService keyManagerService, final TrustManagerService trustManagerService,
      final ContextControl contextControl) {
    ctxParser = parser;
    this.accountService = accountService;
    this.connectionFactory = connectionFactory;
    pop3MigrationService = new KimVersionMigrationService(directoryService, accountService, MailProtocolType.POP3);
    this.keyManagerService = keyManagerService;
    this.trustManagerService = trustManagerService;
    this.contextControl = contextControl;
  }

  /**
   * Trims surrounding whitespace such as a trailing CRLF, then decodes as UTF-8 and falls back to
   * ISO-8859-1 when the UTF-8 result is not representable in Latin-1. Example: bytes C3 A4 decode
   * to "ä" and are kept, while the single byte E4 is not valid UTF-8, becomes U+FFFD, fails the
   * check and is re-decoded as "ä". Invalid Base64 makes the decoder throw
   * IllegalArgumentException, and null input returns null.
   */
  public static String decodeBase64(String line) {
    if (line != null) {
      String lineWithoutTrailingCrLf = line.trim();
      String result = new String(Base64.getDecoder().decode(lineWithoutTrailingCrLf), StandardCharsets.UTF_8);
      if (needLatin1(result)) {
        // de-serialize with ISO-8859-1
        result = new String(Base64.getDecoder().decode(lineWithoutTrailingCrLf), StandardCharsets.ISO_8859_1);
      }
      return result;
    }

    return null;
  }

  private static boolean needLatin1(String text) {
    String checked = new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
    return !checked.equals(text);
  }

  @Override
  public Response onCommand(POP3Session session, Request request) {
    LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando AUTH");
    return doAUTH(session, request.getArgument());
  }

  @Override
  public Collection<String> getImplCommands() {
    return COMMANDS;
  }


  private Response doAUTH(POP3Session session, String argument) {
    // The session username is set during a successful login, so a second AUTH on the same session
    // is refused here.
    if (session.getUsername() != null) {
      // Already authenticated
      return ALREADY_AUTH;
    }

    if (argument == null) {
      return SYNTAX_ERROR;
    }

    String initialResponse = null;

    // The argument is split at the first space, so "PLAIN dXNlcg==" gives mechanism "PLAIN" and
    // initial response "dXNlcg==". Because the check is "> 0", an argument starting with a space
    // is not split and ends up as an unknown type.
    if (argument.indexOf(SEPARATOR) > 0) {
      initialResponse = argument.substring(argument.indexOf(SEPARATOR) + 1);
      argument = argument.substring(0, argument.indexOf(SEPARATOR));
    }
    // Locale.US keeps the uppercasing independent of the default locale, which could otherwise map
    // "i" to a dotted capital.
    String authType = argument.toUpperCase(Locale.US);

    switch (authType) {
      case "PLAIN":
        LOG.debug("Use pop3 auth type plain");
        if (initialResponse == null) {
          // The pushed handler makes the client's next raw line be read as the Base64 credentials;
          // popLineHandler calls in doPlainAuthPass and authenticateUser remove it again.
          session.pushLineHandler(new AbstractPOP3LineHandler() {
            @Override
            protected Response onCommand(POP3Session session, String l) {
              return doPlainAuthPass(session, l);
            }
          });
          // The bare "+" continuation asks the client to send its credentials on the next line.
          return new POP3Response("+").immutable();

        } else {
          String userpass = initialResponse.trim();
          return doPlainAuthPass(session, userpass);
        }
      default:
        return doUnknownAuth(authType);
    }
  }

  private Response doUnknownAuth(String authType) {
    LOG.info("AUTH method {} is an unrecognized authentication type", authType);
    return UNKNOWN_AUTH_TYPE;
  }

  /**
   * Turns each raw line into a String using the session's charset before passing it to onCommand;
   * a charset name the JVM does not support becomes a RuntimeException.
   */
  private static abstract class AbstractPOP3LineHandler implements LineHandler<POP3Session> {
    @Override
    public Response onLine(POP3Session session, byte[] line) {
      String charset = session.getCharset().name();
      try {
        return handleCommand(session, new String(line, charset));
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException("No " + charset + " support!");
      }
    }

    private Response handleCommand(POP3Session session, String line) {
      return onCommand(session, line);
    }

    protected abstract Response onCommand(POP3Session session, String line);

  }

  /**
   * Decodes SASL PLAIN credentials, builds and stores the login context, authenticates against the
   * backend, and on success moves the session to TRANSACTION with a "Welcome" reply.
   */
  private Response doPlainAuthPass(POP3Session session, String line) {
    String user = null;
    Username username = null;
    String pass = null;
    try {
      String userpass = decodeBase64(line);

      if (userpass != null) {
        // StringTokenizer skips empty tokens, so an empty authorization identity shortens the
        // list. "admin\0alice\0secret" gives user "alice", while "\0alice\0secret" yields only
        // "alice" and "secret", and the fallback below maps these to user "alice" with password
        // "secret".
        StringTokenizer authTokenizer = new StringTokenizer(userpass, "\0");

        // Authorization identity
        String authorizeId = authTokenizer.nextToken(); // Authorization Identity
        // Authentication identity
        user = authTokenizer.nextToken(); // Authentication Identity

        try {
          pass = authTokenizer.nextToken(); // Password
        } catch (NoSuchElementException ignored) {
          // If We do not get anything here, it implies that there is
          // no authorizationID, and pass is provided
          pass = user;
          user = authorizeId; // Authentication identity
        }

        authTokenizer = null;
      }

    } catch (Exception e) {
      LogTool.logOperation(LogTool.LogSeverity.INFO, "Exception in parsing will be dealt with in the if clause below");
      LOG.error("Parsing Error", e);
    }

    LoginContext ctx;
    try {
      // The login context comes from the raw user string, and its username, not the raw string,
      // becomes the session username; parser rejections are turned into "-ERR" replies.
      ctx = ctxParser.parseLoginInfo(PROTOCOL, user);
      session.setUsername(Username.of(ctx.getUsername()));
      LogTool.logOperation(LogTool.LogSeverity.INFO, "Mailserver Verbindung mit Benutzer {}", ctx.getUsername());
    } catch (InvalidUsernameException ex) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, ex.getMessage());
      LOG.error(ExceptionUtils.getStackTrace(ex));
      session.popLineHandler();
      return new POP3Response(POP3Response.ERR_RESPONSE, "Invalid username");
    } catch (ConfigException ex) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, ex.getMessage());
      LOG.error(ExceptionUtils.getStackTrace(ex));
      session.popLineHandler();
      return new POP3Response(POP3Response.ERR_RESPONSE, "Invalid konnektor");
    }
    // The context is stored in the session before authenticateUser, which reads it back from there
    // instead of receiving it as a parameter.
    ctx.setPassword(pass);
    MailSessionUtil.setLoginContextToSession(session, ctx);

    try {
      authenticateUser(session, username, pass);
    } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
      // The username is cleared so that a later AUTH on this session gets past the
      // already-authenticated check in doAUTH.
      session.setUsername(null);
      return new POP3Response(POP3Response.ERR_RESPONSE, "Authentication failed");
    }
    session.popLineHandler();

    // The context is read back from the session, because authenticateUser stores it again and also
    // sets the session username from its parameter.
    LoginContext loginContext = MailSessionUtil.getLoginContextFromSession(session);
    session.setUsername(Username.of(loginContext.getUsername()));

    // The client sees a DummyMailbox; stat then registers its message list before the state switch
    // to TRANSACTION.
    DummyMailbox mailbox = new DummyMailbox();
    session.setUserMailbox(mailbox);
    stat(session);
    //state = TRANSACTION
    session.setHandlerState(POP3Session.TRANSACTION);

    StringBuilder responseBuffer =
        new StringBuilder(64)
            .append("Welcome ")
            .append(Optional.ofNullable(session.getUsername()).map(Username::asString).orElse(""));

    // The request scope is started so that the migration call runs with an active RequestScoped
    // context.
    contextControl.startContext(RequestScoped.class);
    pop3MigrationService.maybeUpdateKimVersion(MailSessionUtil.getLoginContextFromSession(session));

    return new POP3Response(POP3Response.OK_RESPONSE, responseBuffer.toString());
  }

  /**
   * Stores the mailbox's message list as UID_LIST and an empty DELETED_UID_LIST, both bound to the
   * Transaction state; an IOException is only logged and leaves both attributes unset.
   */
  private void stat(POP3Session session) {
    try {
      List<MessageMetaData> messages
          = session.getUserMailbox().getMessages();
      session.setAttachment(POP3Session.UID_LIST, messages, ProtocolSession.State.Transaction);
      session.setAttachment(POP3Session.DELETED_UID_LIST, new ArrayList<>(), ProtocolSession.State.Transaction);
    } catch (IOException e) {
      LOG.error("Unable to STAT mail box ", e);
    }
  }

  /**
   * Runs in two phases against the backend: first it renews the certificate if needed, connects
   * and sends "user", then it sends "pass". Each failure path logs, pops the line handler and
   * rethrows to doPlainAuthPass.
   */
  private void authenticateUser(POP3Session pop3Session, Username username, String password)
      throws IOException, NoSuchAlgorithmException, KeyManagementException {
    FdMailServerConnection fdMailServerConnection = null;
    try {
      LoginContext loginContext = MailSessionUtil.getLoginContextFromSession(pop3Session);
      loginContext.setPassword(password);

      // Certificate renewal is attempted before the connection is created.
      accountService.maybeRenewFachdienstzertifikat(loginContext.getKonnektorContext(),
          loginContext.getUsername(), loginContext.getPassword());

      fdMailServerConnection = connectionFactory.createMailServerConnection(loginContext.getUsername(),
          loginContext.getKonnektorContext(), loginContext.getRemoteHost(),
          loginContext.getRemotePort(), keyManagerService, trustManagerService, FdMailServerConnectionFactory.FdMailServerProtocol.POP3);
      // Sends the backend POP3 USER command and expects one reply line, which FdMailServerResponse
      // splits at the first space into status code and message.
      fdMailServerConnection.getOutput().println("user " + loginContext.getUsername());
      FdMailServerResponse response = new FdMailServerResponse(
          fdMailServerConnection.getInput().readLine(), SEPARATOR);
      LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
      // A "-ERR" reply closes the output stream and becomes an IOException carrying the server's
      // text.
      if (response.getRcCode().equals(POP3Response.ERR_RESPONSE)) {
        LOG.error("Pop3 user failed: {} {}", response.getRcCode(), response.getMessage());
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Senden des Users an den Mailserver ({})", response.getMessage());
        fdMailServerConnection.getOutput().close();
        pop3Session.popLineHandler();
        throw new IOException(response.getMessage());
      }

      // The open connection is kept in the session so that later command handlers such as DELE can
      // reuse it.
      MailSessionUtil.setFdMailServerConnectionToSession(pop3Session, fdMailServerConnection);
      MailSessionUtil.setLoginContextToSession(pop3Session, loginContext);

    } catch (NoSuchAlgorithmException | IOException | KeyManagementException e) {
      LOG.error(ExceptionUtils.getStackTrace(e));
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim senden des User an den Mailserver ({})", e.getMessage());
      pop3Session.popLineHandler();
      throw e;
    } catch (Throwable ex) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "PASS Kommando fehlgeschlagen", ex);
      pop3Session.popLineHandler();
      throw ex;
    }

    try {
      if (MailSessionUtil.hasNonAsciiCharacters(password)) {
        password = new String(password.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
      }
      // Two reply lines are read after PASS, and the first one is only logged.
      fdMailServerConnection.getOutput().println("pass " + password);
      FdMailServerResponse response = new FdMailServerResponse(
          fdMailServerConnection.getInput().readLine(), SEPARATOR);
      LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
      // The second response line decides whether the login succeeded
      response = new FdMailServerResponse(
          fdMailServerConnection.getInput().readLine(), SEPARATOR);
      LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
      if (response.getRcCode().equals(POP3Response.ERR_RESPONSE)) {
        LOG.error("Pop3 auth failed: {} {}", response.getRcCode(), response.getMessage());
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Senden des Passworts an den Mailserver ({})", response.getMessage());
        pop3Session.popLineHandler();
        throw new IOException(response.getMessage());
      }
    } catch (Throwable ex) {
      LogTool.logOperation(LogTool.LogSeverity.ERROR, "PASS Kommando fehlgeschlagen", ex);
      pop3Session.popLineHandler();
      throw ex;
    }
    // This runs only after both phases have finished without an exception.
    pop3Session.setUsername(username);

    LOG.info("Mailserver authentication successful");
    LogTool.logOperation(LogTool.LogSeverity.INFO, "Mailserver Authentifizierung erfolgreich");
  }
}
