/*
 * Static helpers that keep per-connection proxy state in Apache James ProtocolSession attachments
 * under typed keys. Every value uses State.Connection scope, so it survives across mail
 * transactions on one connection until it is overwritten. Getters return null when nothing is
 * stored. The recipient list is stored as an array and copied into a new list on each read, so
 * addRcptCommand must read, append and then write the whole array back. clearMailSession resets
 * only the per-message fields.
 */
package de.garvatia.dranovia.clientmodul.proxy.util;

import com.google.common.collect.Lists;

import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.smtp.handler.RecipientCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.ProtocolSession.AttachmentKey;

public class MailSessionUtil {

    /**
     * Each key pairs a name with the value type that getAttachment returns for it.
     */
    private static final AttachmentKey<FdMailServerConnection> CONNECTION = AttachmentKey.of("connection", FdMailServerConnection.class);
    private static final AttachmentKey<LoginContext> LOGIN_CTX = AttachmentKey.of("loginContext", LoginContext.class);
    private static final AttachmentKey<String> SMTP_MAIL_CMD_ARGUMENT = AttachmentKey.of("smtpMailCmdArgument", String.class);
    private static final AttachmentKey<String> SMTP_RCPT_CMD_ARGUMENT = AttachmentKey.of("smtpRcptCmdArgument", String.class);
    private static final AttachmentKey<RecipientCommand[]> SMTP_RCPT_LIST = AttachmentKey.of("smtpRcptCmdArgument", RecipientCommand[].class);
    private static final AttachmentKey<String> ORIG_MAILFROM_ARGS = AttachmentKey.of("origMailFrom", String.class);
    private static final AttachmentKey<NoopSenderSessionValue> NOOP_SENDER = AttachmentKey.of("noopSender", NoopSenderSessionValue.class);

    public static void setNoopSenderToSession(ProtocolSession session, NoopSenderSessionValue sender) {
        session.setAttachment(NOOP_SENDER, sender, ProtocolSession.State.Connection);
    }

    /**
     * Returns null until setNoopSenderToSession has stored a value on this connection.
     */
    public static NoopSenderSessionValue getNoopSenderFromSession(ProtocolSession session) {
        return session.getAttachment(NOOP_SENDER, ProtocolSession.State.Connection).orElse(null);
    }

    public static void setFdMailServerConnectionToSession(ProtocolSession session, FdMailServerConnection fdMailServerConnection) {
        session.setAttachment(CONNECTION, fdMailServerConnection, ProtocolSession.State.Connection);
    }

    public static FdMailServerConnection getFdMailServerConnectionFromSession(ProtocolSession session) {
        return session.getAttachment(CONNECTION, ProtocolSession.State.Connection).orElse(null);
    }

    public static void setLoginContextToSession(ProtocolSession session, LoginContext loginContext) {
        session.setAttachment(LOGIN_CTX, loginContext, ProtocolSession.State.Connection);
    }

    public static LoginContext getLoginContextFromSession(ProtocolSession session) {
        return session.getAttachment(LOGIN_CTX, ProtocolSession.State.Connection).orElse(null);
    }

    public static void setSmtpMailCmdArgumentSession(ProtocolSession session, String mailArguments) {
        session.setAttachment(SMTP_MAIL_CMD_ARGUMENT, mailArguments, ProtocolSession.State.Connection);
    }

    /**
     * Tolerates a null session by returning null, unlike the plain getters, which dereference
     * session directly.
     */
    public static String getSmtpMailCmdArgumentFromSession(ProtocolSession session) {
        if (session != null) {
            return session.getAttachment(SMTP_MAIL_CMD_ARGUMENT, ProtocolSession.State.Connection).orElse(null);
        }
        return null;
    }

    public static String getSmtpRcptCmdArgumentFromSession(ProtocolSession session) {
        if (session != null) {
            return session.getAttachment(SMTP_RCPT_CMD_ARGUMENT, ProtocolSession.State.Connection).orElse(null);
        }
        return null;
    }

    /**
     * The session must not be null: getRcptCommands tolerates null, but setAttachment below would
     * fail on it.
     */
    public static void addRcptCommand(ProtocolSession session, String email, String command) {
        // nicht threadsicher: darf nur in einem synchronisierten Kontext aufgerufen werden
        List<RecipientCommand> commands = getRcptCommands(session);
        commands.add(new RecipientCommand(email, command));

        // The copied list replaces the stored array. For example, with two stored recipients the
        // copy grows to three, and a three-element array is written back.
        session.setAttachment(SMTP_RCPT_LIST, commands.toArray(new RecipientCommand[] {}), ProtocolSession.State.Connection);
    }

    /**
     * Stores an empty array instead of removing the key, so getRcptCommands afterwards yields an
     * empty list.
     */
    public static void clearRcpt(ProtocolSession session) {
        session.setAttachment(SMTP_RCPT_LIST, new RecipientCommand[] {}, ProtocolSession.State.Connection);
    }

    public static void clearMailSession(ProtocolSession session) {
        // The strings are set to "" rather than removed, so the matching getters return "" and not
        // null after a reset. Connection, login context and noop sender stay untouched.
        session.setAttachment(SMTP_MAIL_CMD_ARGUMENT, "", ProtocolSession.State.Connection);
        session.setAttachment(SMTP_RCPT_CMD_ARGUMENT, "", ProtocolSession.State.Connection);
        session.setAttachment(SMTP_RCPT_LIST, new RecipientCommand[] {}, ProtocolSession.State.Connection);
        session.setAttachment(ORIG_MAILFROM_ARGS, "", ProtocolSession.State.Connection);
    }

    public static List<RecipientCommand> getRcptCommands(ProtocolSession session) {
        if (session != null) {
            // An absent attachment becomes an empty array. Lists.newArrayList copies it into a new
            // mutable list, so changes by callers reach the session only through addRcptCommand.
            RecipientCommand[] command = session.getAttachment(SMTP_RCPT_LIST, ProtocolSession.State.Connection).orElse(new RecipientCommand[0]);
            return Lists.newArrayList(command);
        }
        return new ArrayList<>();
    }

    /**
     * True as soon as any character lies outside 0x00–0x7F: "Müller" gives true, "Mueller" false,
     * an empty string false. The pattern is compiled again on every call.
     */
    public static boolean hasNonAsciiCharacters(String text) {
        Pattern pattern = Pattern.compile("[^\\x00-\\x7F]");
        Matcher matcher = pattern.matcher(text);

        return matcher.find();
    }

    public static void setOriginalMailFromArgs(ProtocolSession session, String args) {
        session.setAttachment(ORIG_MAILFROM_ARGS, args, ProtocolSession.State.Connection);
    }

    /**
     * Returns null if never set, and "" after clearMailSession.
     */
    public static String getOriginalMailFromArgs(ProtocolSession session) {
        return session.getAttachment(ORIG_MAILFROM_ARGS, ProtocolSession.State.Connection).orElse(null);
    }
}
