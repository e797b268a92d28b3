/*
 * Holds a mail as a mutable header list plus plain text, HTML text and a flat attachment list, and
 * rebuilds a MIME message from them. The MimeMessage constructor walks the body recursively,
 * taking the first inline text/plain and text/html parts as bodies and everything else as
 * attachments, then copies the top-level headers. Header accessors read and write that list by
 * name, joining repeated headers with commas. toMimeMessage creates a sessionless message, adds
 * the headers, builds one flat multipart or a single text body, calls saveChanges, then restores
 * Content-Transfer-Encoding and a multipart/report type.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse hilft beim Zusammenfügen von Mails mit Anhängen usw.
 *
 */
public class Message {
	private static final String FROM = "From";
	private static final String SENDER = "Sender";
	private static final String MIME_REPORT = "multipart/report";

	private static final String MIME_MIXED = "multipart/mixed";

	private static final String REPORT_TYPE = "report-type";

	private static final Logger LOG = LoggerFactory.getLogger(Message.class);
	private String plainContent;
	private String htmlContent;
	private boolean isMultiPart;
	/**
	 * Null until parse meets its first multipart; from then on it holds whether that multipart is
	 * multipart/report.
	 */
	private Boolean isReport = null;
	/**
	 * Raw Content-Type segment containing report-type, kept with the leading space left by
	 * splitting on ';', e.g. ' report-type=delivery-status'.
	 */
	private String reportType = null;
	private final List<Attachment> attachmentList = new ArrayList<>();
	private final List<Header> headers;
	/**
	 * Content type and transfer encoding of the parsed text parts; when null, toMimeMessage falls
	 * back to default types and sets no encoding.
	 */
	private String plainContentType;
	private String plainContentTransferEncoding;

	private String htmlContentType;
	private String htmlContentTransferEncoding;

	public Message() {
		headers = new ArrayList<>();
	}

	public Message(MimeMessage msg) throws MessagingException, IOException {
		parse(msg);
		// With a null name list getNonMatchingHeaders excludes nothing, so the top-level headers
		// are copied in their order.
		this.headers = Collections.list(msg.getNonMatchingHeaders(null));
	}

	public Address[] getAllRecipients() throws MessagingException {
		// Concatenates To, Cc and Bcc in that order; missing headers parse to empty arrays, so the
		// result is empty rather than null.
		return Stream.of(getTo(), getCc(), getBcc()).flatMap(Stream::of).toArray(Address[]::new);
	}

	public Address[] getTo() throws MessagingException {
		// Collectors.joining() does not add a comma if list is empty
		return InternetAddress.parse(findHeaderValue(jakarta.mail.Message.RecipientType.TO.toString(), ","));
	}

	public Address[] getFrom() throws MessagingException {
		// Collectors.joining() does not add a comma if list is empty
		return InternetAddress.parse(findHeaderValue(FROM, ","));
	}

	/**
	 *
	 * @return erster Sender aus dem Sender-Header oder null
	 */
	public Address getSender() throws MessagingException {
		// Multiple Sender headers are joined with commas before parsing, so only the first address
		// of the first header is returned.
		InternetAddress[] parsed = InternetAddress.parse(findHeaderValue(SENDER, ","));
		if (parsed == null || parsed.length == 0) {
			return null;
		}
		return parsed[0];
	}

	public Address[] getReplyTo() throws MessagingException {
		return InternetAddress.parse(findHeaderValue("Reply-To", ","));
	}

	public Address[] getCc() throws MessagingException {
		return InternetAddress.parse(findHeaderValue(jakarta.mail.Message.RecipientType.CC.toString(), ","));
	}

	public Address[] getBcc() throws MessagingException {
		return InternetAddress.parse(findHeaderValue(jakarta.mail.Message.RecipientType.BCC.toString(), ","));
	}

	public void setTo(String to) throws MessagingException {
		// Strict parsing rejects malformed address lists with an AddressException.
		setTo(InternetAddress.parse(to, true));
	}

	public void setTo(Address[] addresses) {
		setAddressHeader(jakarta.mail.Message.RecipientType.TO.toString(), addresses);
	}

	public void setCc(String to) throws MessagingException {
		setCc(InternetAddress.parse(to, true));
	}

	public void setCc(Address[] addresses) {
		setAddressHeader(jakarta.mail.Message.RecipientType.CC.toString(), addresses);
	}

	public void setBcc(String to) throws MessagingException {
		setBcc(InternetAddress.parse(to, true));
	}

	public void setBcc(Address[] addresses) {
		setAddressHeader(jakarta.mail.Message.RecipientType.BCC.toString(), addresses);
	}

	public void setFrom(String from) throws MessagingException {
		setFrom(InternetAddress.parse(from, true));
	}

	public void setFrom(Address[] addresses) {
		setAddressHeader(FROM, addresses);
	}

	public void setSender(String sender) throws MessagingException {
		setSender(new InternetAddress(sender));
	}

	public void setSender(Address address) {
		// A null address removes the Sender header through the empty-array path of
		// setAddressHeader.
		if (address != null) {
			setAddressHeader(SENDER, new Address[] { address });
		} else {
			setAddressHeader(SENDER, new Address[0]);
		}
	}

	/**
	 * Returns the live list, so changes made by callers affect later header lookups and
	 * toMimeMessage.
	 */
	public List<Header> getHeaders() {
		return headers;
	}

	public String getHeader(String name) {
		// Collectors.joining() does not add a comma if list is empty

		return findHeaderValue(name, ",");
	}

	public void setHeader(String name, String value) {
		// Removes every header of that name, case-insensitively, before appending, so the new
		// header moves to the end of the list.
		removeHeaders(name);
		headers.add(new Header(name, value));
	}

	public void addHeader(String name, String value) {
		headers.add(new Header(name, value));
	}

	public boolean hasHeader(String headerName) {
		// Compares names case-sensitively, unlike findHeaders and removeHeaders; 'from' does not
		// match a 'From' header here.
		return headers.stream().anyMatch(header -> header.getName().equals(headerName));
	}

	public String getPlainContent() {
		return plainContent;
	}

	public void setPlainContent(String plainContent) {
		this.plainContent = plainContent;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	public void addAttachment(MimePart part) throws MessagingException, IOException {
		// Forces toMimeMessage onto the multipart path even when no text part exists.
		isMultiPart = true;
		attachmentList.add(new Attachment(part));
	}

	public void setMessageIsMultipartTrue() {
		this.isMultiPart = true;
	}

	public MimeMessage toMimeMessage() throws MessagingException {
		MimeMessage message = MimeUtils.createSessionlessMessage();
		// Read before saveChanges, which can rewrite Content-Transfer-Encoding. A non-blank
		// original value is restored afterwards; for a multipart only 7bit, 8bit or binary.
		final Optional<Header> contentTransferEncodingOpt = this.headers.stream()
				.filter((h) -> h.getName().equals("Content-Transfer-Encoding")).findFirst();

		// set headers
		for (Header header : headers) {
			// Headers go in first; setContent and saveChanges may then replace content headers
			// such as Content-Type.
			message.addHeader(header.getName(), header.getValue());
		}

		if (isMultiPart) {
			// Root Multipart
			MimeMultipart rootMultipart = new MimeMultipart();

			// With both texts present, they go into a nested multipart/alternative part, plain
			// first and HTML second, placed before all attachments.
			if (plainContent != null && htmlContent != null) {
				// alternative multipart
				MimeMultipart alternativeMultipart = new MimeMultipart("alternative");
				MimeBodyPart mimeAlternativeBodyPart = new MimeBodyPart();
				mimeAlternativeBodyPart.setContent(alternativeMultipart);
				rootMultipart.addBodyPart(mimeAlternativeBodyPart);

				String mimeMessagePlainContentType = StringUtils.defaultString(plainContentType,
						"text/plain; charset=utf-8");
				MimeBodyPart textPart = new MimeBodyPart();
				textPart.setContent(plainContent, mimeMessagePlainContentType);
				if (plainContentTransferEncoding != null) {
					textPart.setHeader("Content-Transfer-Encoding", plainContentTransferEncoding);
				}
				alternativeMultipart.addBodyPart(textPart);

				String mimeMessageHtmlContentType = StringUtils.defaultString(htmlContentType, "text/html");

				MimeBodyPart htmlPart = new MimeBodyPart();
				htmlPart.setContent(htmlContent, mimeMessageHtmlContentType);
				if (htmlContentTransferEncoding != null) {
					htmlPart.setHeader("Content-Transfer-Encoding", htmlContentTransferEncoding);
				}
				alternativeMultipart.addBodyPart(htmlPart);
			} else if (plainContent != null) {
				String mimeMessagePlainContentType = StringUtils.defaultString(plainContentType,
						"text/plain; charset=utf-8");
				MimeBodyPart textPart = new MimeBodyPart();
				textPart.setContent(plainContent, mimeMessagePlainContentType);
				if (plainContentTransferEncoding != null) {
					textPart.setHeader("Content-Transfer-Encoding", plainContentTransferEncoding);
				}
				rootMultipart.addBodyPart(textPart);
			} else if (htmlContent != null) {
				String mimeMessageHtmlContentType = StringUtils.defaultString(htmlContentType, "text/html");
				MimeBodyPart htmlPart = new MimeBodyPart();
				htmlPart.setContent(htmlContent, mimeMessageHtmlContentType);
				if (htmlContentTransferEncoding != null) {
					htmlPart.setHeader("Content-Transfer-Encoding", htmlContentTransferEncoding);
				}
				rootMultipart.addBodyPart(htmlPart);
			}

			// Attachments follow the text parts in the order they were parsed or added, so nested
			// multiparts of the source come back flattened into this one level.
			for (Attachment attachment : attachmentList) {
				rootMultipart.addBodyPart(attachment.toPart());
			}
			message.setContent(rootMultipart);

		} else {

			// Without any text, the single-part message gets no content at all.
			if (getTextType() != null) {
				message.setContent(getTextContent(), getTextType());
			}
		}
		// Must run before the report fix, which reads the Content-Type header, boundary included,
		// that saveChanges writes.
		message.saveChanges();
		// A multipart keeps only an identity encoding; base64 or quoted-printable would not match its raw body.
		if (contentTransferEncodingOpt.isPresent() && !StringUtils.isBlank(contentTransferEncodingOpt.get().getValue())
				&& (!isMultiPart || StringUtils.equalsAnyIgnoreCase(contentTransferEncodingOpt.get().getValue().trim(), "7bit", "8bit", "binary"))) {
			message.setHeader("Content-Transfer-Encoding", contentTransferEncodingOpt.get().getValue());
		}

		// Fix DSN Mimetype
		if (isReport != null && isReport) {
			if (StringUtils.isEmpty(reportType)) {
				message.setHeader("Content-Type", StringUtils.replace(message.getHeader("Content-Type")[0], MIME_MIXED,
						MIME_REPORT));
			} else {
				message.setHeader("Content-Type", StringUtils.replace(message.getHeader("Content-Type")[0], MIME_MIXED,
						MIME_REPORT + "; " + reportType));
			}
		}
		return message;
	}

	public String getTextContent() {
		// Plain text wins over HTML, in the same order as getTextType, so the content and its type
		// come from the same field.
		if (plainContent != null) {
			return plainContent;
		} else if (htmlContent != null) {
			return htmlContent;
		}

		return null;
	}

	public String getTextType() {
		if (plainContent != null) {
			// Defaults are 'text/plain; charset=utf-8' for plain text and 'text/html' for HTML;
			// null when neither text is set.
			return StringUtils.defaultString(plainContentType, "text/plain; charset=utf-8");
		} else if (htmlContent != null) {
			return StringUtils.defaultString(htmlContentType, "text/html");
		}

		return null;
	}

	/**
	 * Wird dazu benutzt um zu sehen, ob der KIM-Mime-profil Header vorhanden ist
	 *
	 * @return true wenn der Header fehlt oder leer ist | false wenn der
	 *         Header irgendeinen Wert hat
	 */
	public boolean isKimMimeProfilBlank() {
		// Repeated X-KOM-LE-Version headers are joined by commas before the blank check.
		return StringUtils.isBlank(getKimVersionFromHeader());
	}

	public int getAttachmentCount() {
		return CollectionUtils.size(attachmentList);
	}

	/**
	 * Leaves isMultiPart set, so a later toMimeMessage still builds a multipart.
	 */
	public void removeAllAttachments() {
		attachmentList.clear();
	}

	public List<DataSource> getAttachmentByMimeType(String mimeType) {
		// Matches on each stored data source's content type; a type that MimeUtils cannot parse
		// counts as no match.
		return attachmentList.stream()
				.filter(attach -> MimeUtils.toContentType(attach.getDataSource().getContentType())
						.map(t -> t.match(mimeType)).orElse(false))
				.map(Attachment::getDataSource).collect(Collectors.toList());
	}

	/**
	 * Setzt den Header 'type' auf die Adressen oder entfernt ihn, wenn keine
	 * Adressen angegeben sind
	 *
	 * @param type      der Header Name
	 * @param addresses die Adressen
	 */
	private void setAddressHeader(String type, Address[] addresses) {
		// Example: addresses a@x and b@y become the single header value 'a@x, b@y'.
		if (addresses.length > 0) {
			setHeader(type, Arrays.stream(addresses).map(Address::toString).collect(Collectors.joining(", ")));
		} else {
			removeHeaders(type);
		}
	}

	private String findHeaderValue(String name, String delimiter) {
		// Unfolds each matching header, then joins the values; e.g. To headers 'a@x' and 'b@y'
		// give 'a@x,b@y', and no match gives an empty string.
		return findHeaders(name).stream().map(Header::getValue).map(MimeUtility::unfold)
				.collect(Collectors.joining(delimiter));
	}

	public void removeHeaders(String name) {
		headers.removeIf((header) -> StringUtils.equalsIgnoreCase(name, header.getName()));
	}

	private List<Header> findHeaders(String name) {
		return headers.stream().filter((h) -> StringUtils.equalsIgnoreCase(name, h.getName()))
				.collect(Collectors.toList());
	}

	private void parse(MimePart part) throws MessagingException, IOException {
		if (part.isMimeType("text/plain")) {
			// Only the first text/plain part that is not marked as an attachment becomes the body;
			// a part with disposition attachment stays an attachment even if it comes first.
			if (plainContent == null && !"attachment".equalsIgnoreCase(part.getDisposition())) {
				plainContent = (String) part.getDataHandler().getContent();
				plainContentType = part.getContentType();
				final String[] encoding = part.getHeader("Content-Transfer-Encoding");
				// Kept only when exactly one Content-Transfer-Encoding header exists; zero or
				// several leave it null.
				plainContentTransferEncoding = encoding != null && encoding.length == 1 ? encoding[0] : null;
			} else {
				attachmentList.add(new Attachment(part));
			}
		} else if (part.isMimeType("text/html")) {
			if (htmlContent == null && !"attachment".equalsIgnoreCase(part.getDisposition())) {
				htmlContent = (String) part.getDataHandler().getContent();
				htmlContentType = part.getContentType();
				final String[] encoding = part.getHeader("Content-Transfer-Encoding");
				htmlContentTransferEncoding = encoding != null && encoding.length == 1 ? encoding[0] : null;
			} else {
				attachmentList.add(new Attachment(part));
			}
		} else if (part.isMimeType("multipart/*")) {
			isMultiPart = true;
			// Only the outermost multipart decides; the rebuilt message is one flat multipart.
			if (isReport == null) {
				isReport = part.isMimeType(MIME_REPORT);
			}

			if (isReport) {
				// Splits the Content-Type on ';' and keeps the last segment containing
				// report-type; nested multiparts handled later overwrite it if theirs has one too.
				for (String headerPart : StringUtils.split(part.getHeader("Content-Type", ";"), ";")) {
					if (StringUtils.contains(headerPart, REPORT_TYPE)) {
						reportType = headerPart;
					}
				}
			}

			// Recurses into every body part, so nested parts feed the same text fields and
			// attachment list.
			Multipart mp = (Multipart) part.getDataHandler().getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				parse((MimeBodyPart) mp.getBodyPart(i));
			}
		} else {
			attachmentList.add(new Attachment(part));
		}
	}

	/**
	 * Keeps an attachment as a data source plus a copy of all its original headers, so toPart can
	 * rebuild an equivalent body part.
	 */
	private static class Attachment {
		private final List<Header> headers;

		private final DataSource datasource;

		public Attachment(MimePart part) throws MessagingException, IOException {
			datasource = MimeUtils.createDataSource(part);
			headers = Collections.list(part.getNonMatchingHeaders(null));
		}

		public MimeBodyPart toPart() throws MessagingException {
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(datasource));
			// Copied headers such as Content-Type and Content-Disposition are added after the data
			// handler is set, so the new part carries the source part's values.
			for (Header header : headers) {
				part.addHeader(header.getName(), header.getValue());
			}

			return part;
		}

		public DataSource getDataSource() {
			return datasource;
		}
	}

	public KimVersion getKimVersion() {
		// A missing header reaches KimVersion.findByValue as an empty string.
		return KimVersion.findByValue(getKimVersionFromHeader());
	}

	public String getKimVersionFromHeader() {
		return getHeader("X-KOM-LE-Version");
	}

	public void foldHeaders() {
		// Names are copied first because setHeader removes and appends entries, which would break
		// iteration over the live list.
		List<String> headerNames = headers.stream().map(Header::getName).collect(Collectors.toList());
		headerNames.forEach(h -> {
			if ("X-KIM-Auth".equalsIgnoreCase(h)) {
				return;
			}
			// getHeader returns the unfolded value, so folding starts from one line; the name and
			// ': ' already take up the first line, e.g. 9 characters for 'Subject'.
			String foldedHeader = MimeUtility.fold(h.length() + 2, getHeader(h));
			// Repeated headers of one name collapse into a single comma-joined header, which is
			// refolded once for each original occurrence.
			setHeader(h, foldedHeader);
		});
	}
}
