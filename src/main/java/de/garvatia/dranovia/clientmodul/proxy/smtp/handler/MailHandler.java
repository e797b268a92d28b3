/*
 * Handles the SMTP MAIL command for the proxy's James handler chain, with its own parsing of the
 * argument. onCommand records the option text after the sender's closing bracket through
 * MailSessionUtil and checks that no recipient state from an earlier mail is left. It then lets
 * the base class run doFilterChecks, the MailHook callbacks and doCoreCmd. The filter parses
 * FROM:<address> options, stores the sender as a transaction attachment and hands each option to
 * the MailParametersHook that wireExtensions mapped to its name. That sender attachment is shared
 * by all steps: it blocks a second MAIL, feeds the hooks and appears in the 250 reply.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

import com.google.common.collect.ImmutableSet;

import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;

import jakarta.mail.internet.AddressException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.james.core.MailAddress;
import org.apache.james.core.MaybeSender;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.core.MailCmdHandler;
import org.apache.james.protocols.smtp.dsn.DSNStatus;
import org.apache.james.protocols.smtp.hook.HookResult;
import org.apache.james.protocols.smtp.hook.MailHook;
import org.apache.james.protocols.smtp.hook.MailParametersHook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailHandler extends MailCmdHandler {
    private static final Collection<String> COMMANDS = ImmutableSet.of("MAIL");
    private static final Logger LOGGER = LoggerFactory.getLogger(MailHandler.class);
    private static final Response SENDER_ALREADY_SPECIFIED;
    private static final Response EHLO_HELO_NEEDED;
    private static final Response SYNTAX_ERROR_ARG;
    private static final Response SYNTAX_ERROR;
    private static final Response SYNTAX_ERROR_ADDRESS;
    /**
     * Maps an option name to its hook and is filled by wireExtensions; it stays null until
     * MailParametersHook extensions are wired, and until then doMailParameters skips every option.
     */
    private Map<String, MailParametersHook> paramHooks;

    public MailHandler(MetricFactory metricFactory) {
      super(metricFactory);
    }

    public Response onCommand(SMTPSession session, Request request) {

        // Read before the base class runs, because the filter itself sets the sender.
        boolean hadSender = session.getAttachment(SMTPSession.SENDER, ProtocolSession.State.Transaction).isPresent();
        if (!hadSender) {
            // Only a first MAIL in the transaction checks this, and the thrown
            // IllegalStateException stops the command before any reply is built.
            assertRecipientTransactionStateIsClean(session);
        }
        // Everything after the closing '>' is kept as the MAIL FROM parameter string
        String raw = request.getArgument();
        if (raw != null) {
            int idx = raw.indexOf('>');
            String params = "";
            if (idx >= 0 && idx + 1 < raw.length()) {
                params = raw.substring(idx + 1).trim();
            }

            MailSessionUtil.setOriginalMailFromArgs(session, params);
            MailSessionUtil.setSmtpMailCmdArgumentSession(session, params);
            LOGGER.debug("MAIL FROM vom Clientsystem empfangen (Args='{}').", params);
        }
        Response response = super.onCommand(session, request);
        // A non-250 reply removes a sender set by this command, so a following MAIL starts again
        // without one. A sender from an earlier MAIL is kept.
        if (!hadSender && !response.getRetCode().equals("250")) {
            session.removeAttachment(SMTPSession.SENDER, ProtocolSession.State.Transaction);
        }
        return response;
    }

    /**
     * A recipient left from an earlier mail, whether in the connection's RCPT cache, the
     * transaction's RCPT list or the current-recipient attachment, means the previous transaction
     * was not reset.
     */
    private void assertRecipientTransactionStateIsClean(SMTPSession session) {
        boolean hasConnectionRcptCache = !MailSessionUtil.getRcptCommands(session).isEmpty();
        boolean hasTransactionRcptList = session.getAttachment(SMTPSession.RCPT_LIST, ProtocolSession.State.Transaction).isPresent();
        boolean hasCurrentRecipient = session.getAttachment(RcptHandler.CURRENT_RECIPIENT, ProtocolSession.State.Transaction).isPresent();
        if (hasConnectionRcptCache || hasTransactionRcptList || hasCurrentRecipient) {
            throw new IllegalStateException("Mail Session beinhaltet noch Informationen einer anderen Mail. Bitte vorher ein RSET aufrufen oder nach einem QUIT eine neue Verbindung aufbauen.");
        }
    }

    private Response doMAIL(SMTPSession session) {
        StringBuilder responseBuffer = new StringBuilder();
        MaybeSender sender = session.getAttachment(SMTPSession.SENDER, ProtocolSession.State.Transaction).orElse(MaybeSender.nullSender());
        responseBuffer.append(DSNStatus.getStatus(2, "1.0")).append(" Sender <");
        if (!sender.isNullSender()) {
            responseBuffer.append(sender.asString());
        }

        responseBuffer.append("> OK");
        return new SMTPResponse("250", responseBuffer);
    }

    public Collection<String> getImplCommands() {
        return COMMANDS;
    }

    protected Response doCoreCmd(SMTPSession session, String command, String parameters) {
        return this.doMAIL(session);
    }

    protected Response doFilterChecks(SMTPSession session, String command, String parameters) {
        return this.doMAILFilter(session, parameters);
    }

    private Response doMAILFilter(SMTPSession session, String argument) {
        String sender = null;
        if (argument != null && argument.indexOf(":") > 0) {
            int lastChar = argument.indexOf(":");
            sender = argument.substring(lastChar + 1);
            argument = argument.substring(0, lastChar);
        }

        if (session.getAttachment(SMTPSession.SENDER, ProtocolSession.State.Transaction).isPresent()) {
            return SENDER_ALREADY_SPECIFIED;
        } else if (!session.getAttachment(SMTPSession.CURRENT_HELO_MODE, ProtocolSession.State.Connection).isPresent() && session.getConfiguration().useHeloEhloEnforcement()) {
            return EHLO_HELO_NEEDED;
        } else if (argument != null && argument.toUpperCase(Locale.US).equals("FROM") && sender != null) {
            sender = sender.trim();
            // Searches for '>' from the first '<'; if there is no '<', the search starts at the
            // beginning.
            int lastChar = sender.indexOf('>', sender.indexOf('<'));
            if (lastChar > 0 && sender.length() > lastChar + 2 && sender.charAt(lastChar + 1) == ' ') {
                String mailOptionString = sender.substring(lastChar + 2).trim();
                sender = sender.substring(0, lastChar + 1);
                MailSessionUtil.setSmtpMailCmdArgumentSession(session, mailOptionString);
            } else {
                MailSessionUtil.setSmtpMailCmdArgumentSession(session, "");
            }

            if (session.getConfiguration().useAddressBracketsEnforcement() && (!sender.startsWith("<") || !sender.endsWith(">"))) {
                LOGGER.info("Error parsing sender address: {}: did not start and end with < >", sender);
                return SYNTAX_ERROR;
            } else {
                try {
                    // "<>" and "<@>" become the null sender, and "<postmaster>" becomes
                    // postmaster@localhost through the default domain. Any parse exception is
                    // answered with the sender syntax error.
                    MaybeSender senderAddress = this.toMaybeSender(this.removeBrackets(sender));
                    session.setAttachment(SMTPSession.SENDER, senderAddress, ProtocolSession.State.Transaction);
                    // A null reply (no option refused) lets the command go on to the hooks and the
                    // core response.
                    return doMailParameters(session, MailSessionUtil.getSmtpMailCmdArgumentFromSession(session));
                } catch (Exception e) {
                    LOGGER.info("Error parsing sender address: {}", sender, e);
                    return SYNTAX_ERROR_ADDRESS;
                }
            }
        } else {
            return SYNTAX_ERROR_ARG;
        }
    }

    /**
     * Hands each option, e.g. "SIZE=10", to the parameter hook wired for its name. The first
     * refusal is the reply; options without a hook are passed on unchecked.
     */
    private Response doMailParameters(SMTPSession session, String mailOptionString) {
        // An empty option string still yields one empty token, which matches a hook only if one
        // was wired for the empty name.
        for (String mailOption : mailOptionString.split(" ")) {
            int equalIndex = mailOption.indexOf('=');
            // Names are upper-cased for the lookup; the value is the text after the first '=', or
            // empty for a bare flag.
            String paramName = (equalIndex > 0 ? mailOption.substring(0, equalIndex) : mailOption).toUpperCase(Locale.US);
            MailParametersHook hook = paramHooks == null ? null : paramHooks.get(paramName);
            if (hook != null) {
                Response response = calcDefaultSMTPResponse(hook.doMailParameter(session, paramName, equalIndex > 0 ? mailOption.substring(equalIndex + 1) : ""));
                if (response != null) {
                    return response;
                }
            }
        }
        return null;
    }

    private MaybeSender toMaybeSender(String senderAsString) throws AddressException, javax.mail.internet.AddressException {
        return senderAsString.length() == 0 ? MaybeSender.nullSender() : (senderAsString.equals("@") ? MaybeSender.nullSender() : MaybeSender.of(new MailAddress(this.appendDefaultDomainIfNeeded(senderAsString))));
    }

    private String removeBrackets(String input) {
        return input.startsWith("<") && input.endsWith(">") ? input.substring(1, input.length() - 1) : input;
    }

    private String appendDefaultDomainIfNeeded(String address) {
        return !address.contains("@") ? address + "@" + this.getDefaultDomain() : address;
    }

    protected Class<MailHook> getHookInterface() {
        return MailHook.class;
    }

    /**
     * Each MailHook sees the sender stored by the filter, or the null sender if none is set.
     */
    protected HookResult callHook(MailHook rawHook, SMTPSession session, String parameters) {
        MaybeSender sender = session.getAttachment(SMTPSession.SENDER, ProtocolSession.State.Transaction).orElse(MaybeSender.nullSender());
        return rawHook.doMail(session, sender);
    }

    /**
     * Adding MailParametersHook makes the chain wiring pass those hooks to wireExtensions,
     * alongside the base class's marker interfaces.
     */
    public List<Class<?>> getMarkerInterfaces() {
        List<Class<?>> l = super.getMarkerInterfaces();
        l.add(MailParametersHook.class);
        return l;
    }

    /**
     * Builds a new name map each time MailParametersHook extensions are wired; when two hooks
     * declare the same name, the later one in the list wins. Other interfaces go to the base
     * class.
     */
    public void wireExtensions(Class interfaceName, List extension) {
        if (MailParametersHook.class.equals(interfaceName)) {
            this.paramHooks = new HashMap();
            Iterator hookIterator = extension.iterator();

            while (hookIterator.hasNext()) {
                MailParametersHook hook = (MailParametersHook)hookIterator.next();
                String[] params = hook.getMailParamNames();
                int paramCount = params.length;

                for (int index = 0; index < paramCount; index++) {
                    String param = params[index];
                    this.paramHooks.put(param, hook);
                }
            }
        } else {
            super.wireExtensions(interfaceName, extension);
        }
    }

    /**
     * Domain appended to a sender given without '@'.
     */
    protected String getDefaultDomain() {
        return "localhost";
    }

    static {
        // Shared, immutable replies created once for all sessions.
        SENDER_ALREADY_SPECIFIED = (new SMTPResponse("503", DSNStatus.getStatus(5, "5.0") + " Sender already specified")).immutable();
        EHLO_HELO_NEEDED = (new SMTPResponse("503", DSNStatus.getStatus(5, "5.0") + " Need HELO or EHLO before MAIL")).immutable();
        SYNTAX_ERROR_ARG = (new SMTPResponse("501", DSNStatus.getStatus(5, "5.4") + " Usage: MAIL FROM:<sender>")).immutable();
        SYNTAX_ERROR = (new SMTPResponse("501", DSNStatus.getStatus(5, "1.7") + " Syntax error in MAIL command")).immutable();
        SYNTAX_ERROR_ADDRESS = (new SMTPResponse("501", DSNStatus.getStatus(5, "1.7") + " Syntax error in sender address")).immutable();
    }
}
