/*
 * Handles the SMTP RCPT command. doFilterChecks checks that MAIL came first, splits the TO:
 * argument, strips angle brackets, parses the address and stores it under CURRENT_RECIPIENT.
 * callHook passes that address, the sender and the parsed options to each RcptHook. doCoreCmd then
 * adds the address to the transaction's RCPT_LIST, records the raw command through
 * MailSessionUtil, looks up encryption certificates and answers 250. All per-recipient state lives
 * in the session's transaction attachments, so the later steps depend on doFilterChecks having
 * stored the address.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.garvatia.dranovia.clientmodul.core.crypto.EncryptionCertificateService;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.RequestScoped;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.deltaspike.cdise.api.ContextControl;
import org.apache.james.core.MailAddress;
import org.apache.james.core.MaybeSender;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.core.RcptCmdHandler;
import org.apache.james.protocols.smtp.dsn.DSNStatus;
import org.apache.james.protocols.smtp.hook.HookResult;
import org.apache.james.protocols.smtp.hook.RcptHook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RcptHandler extends RcptCmdHandler {

	/**
	 * Transaction-scoped slot for the address parsed by doFilterChecks; callHook and doCoreCmd
	 * read it back and fall back to the null sender if it is missing.
	 */
	public static final ProtocolSession.AttachmentKey<MailAddress> CURRENT_RECIPIENT =
			ProtocolSession.AttachmentKey.of("CURRENT_RECIPIENT", MailAddress.class);
	private static final Logger LOGGER = LoggerFactory.getLogger(RcptHandler.class);
	/**
	 * getImplCommands returns this set, so only RCPT commands are routed to this handler.
	 */
	private static final Collection<String> COMMANDS = ImmutableSet.of("RCPT");
	// Define Response
	private static final Response MAIL_NEEDED =
		new SMTPResponse("503", DSNStatus.getStatus(5, "5.0") + " Need MAIL before RCPT").immutable();
	/**
	 * The three syntax replies tell apart a missing or wrong TO: keyword (501 usage), an address
	 * that breaks bracket enforcement (501) and an address MailAddress cannot parse (553).
	 */
	private static final Response SYNTAX_ERROR_ARGS =
		new SMTPResponse("501", DSNStatus.getStatus(5, "5.2") + " Usage: RCPT TO:<recipient>").immutable();
	private static final Response SYNTAX_ERROR_DELIVERY =
		new SMTPResponse("501", DSNStatus.getStatus(5, "5.2") + " Syntax error in parameters or arguments").immutable();
	private static final Response SYNTAX_ERROR_ADDRESS =
		new SMTPResponse("553", DSNStatus.getStatus(5, "1.3") + " Syntax error in recipient address").immutable();

	private final EncryptionCertificateService encryptionCertificateService;
	private final ContextControl ctxControl;

	public RcptHandler(MetricFactory metricFactory, ContextControl ctxControl, EncryptionCertificateService encryptionCertificateService) {
		super(metricFactory);
		this.ctxControl = ctxControl;
		this.encryptionCertificateService = encryptionCertificateService;
	}

	@Override
	protected Response doCoreCmd(SMTPSession session, String command, String parameters) {
		// The first RCPT of a transaction creates the list; it is written back below, so a newly
		// created list becomes visible to later RCPT commands.
		List<MailAddress> rcptColl = session.getAttachment(SMTPSession.RCPT_LIST, ProtocolSession.State.Transaction).orElseGet(ArrayList::new);
		MailAddress recipientAddress = session.getAttachment(CURRENT_RECIPIENT, ProtocolSession.State.Transaction).orElse(MailAddress.nullSender());
		rcptColl.add(recipientAddress);

		// The certificate lookup does not reject the recipient: a false result is only logged and
		// the command still answers 250. Only a throwable other than CMException aborts the
		// command.
		if (!checkUserCertificate(session, recipientAddress)) {
			LOGGER.debug("Keine Zertifikate für Empfänger {} gefunden", recipientAddress.asString());
		}

		LOGGER.debug("Füge RCPT-Eintrag zur Session hinzu: {} --> {}", recipientAddress.asString(), command + " " + parameters);

		session.setAttachment(SMTPSession.RCPT_LIST, rcptColl, ProtocolSession.State.Transaction);
		MailSessionUtil.addRcptCommand(session, recipientAddress.asString(), command + " " + parameters);

		final StringBuilder response = new StringBuilder()
				.append(DSNStatus.getStatus(2, "1.0"))
				.append(" Ok");
		return new SMTPResponse("250", response);
	}

	@Override
	protected Response doFilterChecks(SMTPSession session, String command, String argument) {
		String recipient = null;
		if (argument != null && argument.indexOf(":") > 0) {
			final int lastChar = argument.indexOf(":");
			recipient = argument.substring(lastChar + 1);
			argument = argument.substring(0, lastChar);
		}
		// A missing MAIL FROM is reported before any argument error.
		if (!session.getAttachment(SMTPSession.SENDER, ProtocolSession.State.Transaction).isPresent()) {
			return MAIL_NEEDED;
		} else if (argument != null && argument.toUpperCase(Locale.US).equals("TO") && recipient != null) {
			recipient = recipient.trim();

			// Trailing options are split off only if the last character with code 62 is followed
			// by the character with code 32 and at least one more character. The text after that
			// pair goes to rcptOptionString, and the recipient is cut just after the code-62
			// character.
			int lastChar = recipient.lastIndexOf(62);
			// Check if we have some arguments. If so we need to parse them
			String rcptOptionString = null;
			if (lastChar > 0) {
				// do the check to avoid StringIndexOutOfBoundsException
				if (recipient.length() > lastChar + 2 && recipient.charAt(lastChar + 1) == 32) {
					rcptOptionString = recipient.substring(lastChar + 2);
					recipient = recipient.substring(0, lastChar + 1);
				}
			}
			// With bracket enforcement on, only bracketed addresses pass. With it off, both forms
			// pass, and brackets are stripped below only when they are present.
			if (!session.getConfiguration().useAddressBracketsEnforcement() || recipient.startsWith("<") && recipient.endsWith(">")) {
				MailAddress recipientAddress = null;
				// store the normalized argument
				if (session.getConfiguration().useAddressBracketsEnforcement() || recipient.startsWith("<") && recipient.endsWith(">")) {
					recipient = recipient.substring(1, recipient.length() - 1);
				}
				// Make sure the mailbox is valid
				if (!recipient.contains("@")) {
					recipient = recipient + '@' + getDefaultDomain();
				}

				try {
					recipientAddress = new MailAddress(recipient);
				} catch (Exception ex) {
					// recipientAddress is still null here, so the log context shows the raw
					// recipient text instead.
					LOGGER.info("Error parsing recipient address{}", getContext(session, recipientAddress, recipient), ex);

					return SYNTAX_ERROR_ADDRESS;
				}
				// Returning null lets the command go on; the parsed address is handed on only
				// through CURRENT_RECIPIENT.
				session.setAttachment(CURRENT_RECIPIENT, recipientAddress, ProtocolSession.State.Transaction);
				return null;
			} else {
				LOGGER.info("Error parsing recipient address: Address did not start and end with < >{}", getContext(session, null, recipient));

				return SYNTAX_ERROR_DELIVERY;
			}
		} else {
			return SYNTAX_ERROR_ARGS;
		}
	}

    /**
	 * Prüft, ob mindestens ein Zertifikat im VZD für den angegebenen Empfänger gefunden werden kann.
     */
	private boolean checkUserCertificate(SMTPSession session, MailAddress recipientAddress) {
		// The lookup uses the current time and the Konnektor id from the session's login context.
		// It runs inside a started request context, so request-scoped beans are usable during the
		// call.
		LoginContext loginContext = MailSessionUtil.getLoginContextFromSession(session);
		try {
			try {
				ctxControl.startContext(RequestScoped.class);
				if (encryptionCertificateService.hasCertificates(recipientAddress.asString(), Instant.now(),
						loginContext.getKonnektorContext().getKonnektorId())) {
					return true;
				}
				LogTool.logOperation(LogTool.LogSeverity.ERROR,
						"Für den Empfänger {} wurden im VZD keine Zertifikate gefunden", recipientAddress.asString());
				return false;
			} catch (CMException e) {
				// A CMException counts as "no certificates" rather than failing the command.
				LogTool.logOperation(LogTool.LogSeverity.ERROR, "Die VZD Abfrage ist gescheitert: {}", e.getMessage());
				LOGGER.error("VZD Abfrage ist gescheitert", e);
				return false;
			}
		} catch (Throwable ex) {
			// Any other throwable is logged and rethrown, so it propagates out of doCoreCmd.
			LogTool.logOperation(LogTool.LogSeverity.ERROR, "RCPT Kommando fehlgeschlagen");
			LOGGER.error(ExceptionUtils.getStackTrace(ex));
			throw ex;
		}
	}

	/**
	 * Collects information for logging, including the recipient address and sender (MAIL FROM).
	 *
	 * @param session
	 *            SMTP session, not null
	 * @param recipientAddress
	 *            recipient extracted from this command's argument
	 * @param recipient
	 *            recipient if it could not be extracted for some reason
	 * @return log context information
	 */
	private String getContext(final SMTPSession session, final MailAddress recipientAddress, final String recipient) {
		final StringBuilder sb = new StringBuilder(128);
		if (null != recipientAddress) {
			sb.append(" [to:")
					.append(recipientAddress.asString())
					.append(']');
		} else if (null != recipient) {
			sb.append(" [to:")
					.append(recipient)
					.append(']');
		}

		final MaybeSender sender = session.getAttachment(SMTPSession.SENDER, ProtocolSession.State.Transaction)
				.orElse(MaybeSender.nullSender());
		if (!sender.isNullSender()) {
			sb.append(" [from:")
					.append(sender.asString())
					.append(']');
		}

		return sb.toString();
	}

	@Override
	public Collection<String> getImplCommands() {
		return COMMANDS;
	}

	@Override
	protected Class<RcptHook> getHookInterface() {
		return RcptHook.class;
	}

	@Override
	protected HookResult callHook(RcptHook rawHook, SMTPSession session, String parametersString) {
		// Each RcptHook gets the sender (the null sender if MAIL is not stored), the address from
		// CURRENT_RECIPIENT and the parsed options.
		final MaybeSender sender = session.getAttachment(SMTPSession.SENDER, ProtocolSession.State.Transaction)
				.orElse(MaybeSender.nullSender());
		final Map<String, String> parameters = parseParameters(parametersString);
		final MailAddress rcpt = session.getAttachment(CURRENT_RECIPIENT, ProtocolSession.State.Transaction)
				.orElse(MailAddress.nullSender());

		return rawHook.doRcpt(session, sender, rcpt, parameters);
	}

	private Map<String, String> parseParameters(String rcptOptions) {
		return Splitter.on(' ')
				.splitToList(rcptOptions)
				.stream()
				.map(this::parseParameter)
				.collect(ImmutableMap.toImmutableMap(Pair::getKey, Pair::getValue));
	}

	private Pair<String, String> parseParameter(String rcptOption) {
		// Only the key is upper-cased, using Locale.US. A token without "=", or one starting with
		// "=", becomes the key unchanged with an empty value: "x=1" gives (X, 1) and "=1" gives
		// ("=1", "").
		int equalIndex = rcptOption.indexOf('=');
		return equalIndex > 0 ?
				Pair.of(rcptOption.substring(0, equalIndex).toUpperCase(Locale.US), rcptOption.substring(equalIndex + 1)) :
				Pair.of(rcptOption, "");
	}

	private boolean supportedParameter(String parameterName) {
		return getHooks().stream()
				.anyMatch(rcptHook -> rcptHook.supportedParameters().contains(parameterName));
	}

	/**
	 * doFilterChecks appends this domain to recipients that lack "@"; subclasses can override it.
	 */
	protected String getDefaultDomain() {
		return "localhost";
	}

}
