/*
 * Checks the From, Sender, Reply-To and recipient headers of a mail against a configured domain
 * suffix, and builds the error mail sent back when the check fails. validate throws
 * HeaderValidationException at the first rule that is broken. A caller then uses
 * applyFromHeaderFailure to fix a reference ID and record the failed result in the processor
 * parameters. It passes that ID to buildFromHeaderErrorMessage, which wraps the exception text,
 * via buildErrorBody, into a DSN. The class holds no state and all its methods are static.
 */
package de.garvatia.dranovia.clientmodul.core.mail.util;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.verification.IntegrityCheckResult;

import jakarta.mail.Address;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HeaderValidationUtils {

	public static final String FROM = "From";
	public static final String SENDER = "Sender";
	/**
	 * JavaMail header lookups ignore case, so the lower-case spelling still finds Reply-To; the
	 * same string is also passed into the error text.
	 */
	public static final String REPLY_TO = "reply-to";
	private static final Logger LOG = LoggerFactory.getLogger(HeaderValidationUtils.class);

	private HeaderValidationUtils() {
	}

	/**
	 * Checked exception whose message is meant for the error mail body: the processor passes
	 * getMessage() on as validationError.
	 */
	public static class HeaderValidationException extends Exception {
		public HeaderValidationException(String message) {
			super(message);
		}
	}

	/**
	 * The body is the validation text, a blank line, the attachment disclaimer naming refId,
	 * another blank line, then the footer.
	 */
	public static String buildErrorBody(String validationError, String refId, MailMessageBundle msgBundle) {
		return validationError + "\n\n"
				+ msgBundle.errorKimMailIntegrityCheckAttachmentsDisclaimer(refId) + "\n\n"
				+ msgBundle.errorKimMailIntegrityCheckFooter();
	}

	public static String applyFromHeaderFailure(MessageProcessorParameter parameters) {
		// An ID already present in the parameters is reused so the error mail matches any earlier
		// reference; only a blank or missing ID is replaced by a freshly generated one.
		String refId = parameters.getParameter("refId", String.class);
		if (StringUtils.isBlank(refId)) {
			refId = MimeUtils.generateIntegrityCheckRefId();
		}
		parameters.setParameter("refId", refId);
		// This replaces any earlier result array with a single FAILED_FROM_HEADER_VALIDATION
		// entry.
		parameters.setParameter("integrityCheckResult", new IntegrityCheckResult[]{IntegrityCheckResult.FAILED_FROM_HEADER_VALIDATION});
		return refId;
	}

	public static Message buildFromHeaderErrorMessage(String validationError, String refId, MimeMessage origMsg, ErrorMailService errorMailService, MailMessageBundle msgBundle) throws Exception {
		// The DSN refers to origMsg rather than the validated copy, and carries the
		// header-validation title and both error codes.
		Message errorMessage = new Message(errorMailService.createReceivingDsnMessage(origMsg,
				msgBundle.errorFromHeaderValidationTitle(),
				buildErrorBody(validationError, refId, msgBundle),
				KimMailErrorCode.CODE_4014, KimMailErrorCode.CODE_X4012
		));
		// addHeader appends a result header, while setHeader replaces any existing RefID header,
		// so only one reference ID remains.
		errorMessage.addHeader("X-KIM-IntegrityCheckResult", IntegrityCheckResult.CORRUPT.getCode());
		errorMessage.setHeader("X-KIM-IntegrityCheckRefID", refId);
		return errorMessage;
	}

	/**
	 * Validiert From-Header, Domains, Sender, Reply-To und Empfänger auf der äußeren Mail.
	 *
	 * @param mimeMessage  die äußere MimeMessage
	 * @param configurationService  Konfigurationsservice für Domain-Prüfungen
	 * @param msgBundle  Message Bundle für Fehlermeldungen
	 * @throws HeaderValidationException  bei Validierungsfehler
	 * @throws MessagingException  bei Problemen mit Mail-Header
	 */
	public static void validate(MimeMessage mimeMessage, CoreConfigurationService configurationService, MailMessageBundle msgBundle) throws MessagingException, HeaderValidationException {
		// 1. genau ein From-Header erwartet; mehrere Adressen nur bei aktivierter Prüfung abgelehnt
		String[] fromHeaders = mimeMessage.getHeader(FROM);

		// Raw header lines are counted before parsing, because the parsed list from getFrom cannot
		// show how many header lines its addresses came from.
		if (fromHeaders == null || fromHeaders.length == 0) {
			throw new HeaderValidationException(msgBundle.errorFromHeaderValidationMissing());
		}
		if (fromHeaders.length > 1) {
			throw new HeaderValidationException(msgBundle.errorFromHeaderValidationMultipleHeaders());
		}

		Address[] fromAddresses = mimeMessage.getFrom();
		if (fromAddresses == null || fromAddresses.length == 0) {
			throw new HeaderValidationException(msgBundle.errorFromHeaderValidationMissing());
		}
		// Without the configuration flag, a From line holding two addresses is accepted, and only
		// the first address is checked below.
		if (fromAddresses.length > 1 && configurationService.isFromMultiAddressCheckEnabled()) {
			throw new HeaderValidationException(msgBundle.errorFromHeaderValidationMultipleAddresses());
		}

		// 2. From-Adresse muss im konfigurierten Domain-Bereich liegen
		Address firstAddress = fromAddresses[0];
		// An address that is not an InternetAddress has no mailbox to check, so it is reported as
		// an invalid From domain.
		if (!(firstAddress instanceof InternetAddress)) {
			throw new HeaderValidationException(msgBundle.errorHeaderValidationInvalidDomain(FROM));
		}
		checkDomain(((InternetAddress) firstAddress).getAddress(), msgBundle, configurationService, FROM);

		// 3. Sender-Header prüfen, wenn vorhanden
		final String sender = mimeMessage.getHeader(SENDER, null);
		if (StringUtils.isNotBlank(sender)) {
			checkDomain(parseSingleAddress(sender), msgBundle, configurationService, SENDER);

		}

		// 4. ReplyTo-Header prüfen, wenn vorhanden
		final String replyTo = mimeMessage.getHeader(REPLY_TO, null);
		if (StringUtils.isNotBlank(replyTo)) {
			checkDomain(parseSingleAddress(replyTo), msgBundle, configurationService, REPLY_TO);
		}

		// 5. Empfängeradressen prüfen, wenn vorhanden
		List<String> toRecipients  = mimeMessage.getRecipients(MimeMessage.RecipientType.TO)  == null ? Collections.emptyList() : Arrays.stream(mimeMessage.getRecipients(MimeMessage.RecipientType.TO)).map(address -> (InternetAddress) address).map(InternetAddress::getAddress).toList();
		List<String> ccRecipients  = mimeMessage.getRecipients(MimeMessage.RecipientType.CC)  == null ? Collections.emptyList() : Arrays.stream(mimeMessage.getRecipients(MimeMessage.RecipientType.CC)).map(address -> (InternetAddress) address).map(InternetAddress::getAddress).toList();
		List<String> bccRecipients = mimeMessage.getRecipients(MimeMessage.RecipientType.BCC) == null ? Collections.emptyList() : Arrays.stream(mimeMessage.getRecipients(MimeMessage.RecipientType.BCC)).map(address -> (InternetAddress) address).map(InternetAddress::getAddress).toList();

		// 5.1 To-Empfänger prüfen
		for (String toRecipient : toRecipients) {
			checkDomain(toRecipient, msgBundle, configurationService, "To");
		}
		// 5.2 CC-Empfänger prüfen
		for (String ccRecipient : ccRecipients) {
			checkDomain(ccRecipient, msgBundle, configurationService, "CC");

		}
		// 5.3 BCC-Empfänger prüfen
		for (String bccRecipient : bccRecipients) {
			checkDomain(bccRecipient, msgBundle, configurationService, "BCC");
		}
	}

	private static String parseSingleAddress(String address) throws HeaderValidationException {
		try {
			// Lenient parsing (strict false) accepts looser syntax. A value holding more than one
			// address is rejected, because the header is expected to carry exactly one.
			final InternetAddress[] addresses = InternetAddress.parse(address, false);
			if (addresses.length > 1) {
				throw new HeaderValidationException("Mehrere Adressen in einem Header erkannt in dem nur eine Adresse stehen dürfte");
			}
			return addresses[0].getAddress();
		} catch (AddressException e) {
			// The parser's message becomes the text shown in the error mail.
			throw new HeaderValidationException(e.getMessage());
		}
	}

	/**
	 * Prüft, ob die Domain einer E-Mail-Adresse auf den konfigurierten Suffix endet.
	 *
	 * @param emailAddress  E-Mail-Adresse
	 * @param msgBundle  Message Bundle für Fehlermeldungen
	 * @param configurationService  Konfigurationsservice
	 * @param headerName  Name des Headers für Logging und Fehlermeldung
	 * @throws HeaderValidationException  wenn Domain-Prüfung fehlschlägt
	 */
	private static void checkDomain(String emailAddress, MailMessageBundle msgBundle, CoreConfigurationService configurationService, String headerName) throws HeaderValidationException {
		if (emailAddress == null || !emailAddress.contains("@")) {
			throw new HeaderValidationException(msgBundle.errorHeaderValidationInvalidDomain(headerName));
		}
		String domain = emailAddress.substring(emailAddress.indexOf('@') + 1);
		String expectedSuffix = configurationService.getRecipientsDomainSuffix();
		// Matching ignores case: with suffix "example.de", "Praxis.EXAMPLE.de" passes while
		// "praxis.example.org" fails.
		if (!Strings.CI.endsWith(domain, expectedSuffix)) {
			LOG.warn("{}-Domain '{}' endet nicht auf erwarteten Suffix '{}'", headerName, domain, expectedSuffix);
			throw new HeaderValidationException(msgBundle.errorHeaderValidationInvalidDomain(headerName));

		}
	}
}
