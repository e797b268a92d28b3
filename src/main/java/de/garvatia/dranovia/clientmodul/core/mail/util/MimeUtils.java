package de.garvatia.dranovia.clientmodul.core.mail.util;

import de.garvatia.dranovia.clientmodul.core.mail.model.Message;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParseException;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MimeUtils {

  /**
   * Wildcard form for Part.isMimeType, matching any multipart subtype.
   */
  public static final String MIME_MULTIPART = "multipart/*";
  /**
   * Subtype only, without the multipart/ prefix.
   */
  public static final String MIME_MULTIPART_ALTERNATIVE = "alternative";
  public static final String MIME_TEXT_PLAIN = "text/plain";
  public static final String MIME_TEXT_PLAIN_UTF8 = "text/plain; charset=utf-8";
  public static final String MIME_TEXT_HTML = "text/html";
  public static final String MIME_RFC822 = "message/rfc822";
  public static final String MIME_CMS = "application/pkcs7-mime";
  public static final String MIME_SIGNED = "application/pkcs7-mime; smime-type=signed-data";
  public static final String ENCODING_BINARY = "binary";
  public static final String SMIME_ATTACHMENT = "smime.p7m";

  public static final String HEADER_MESSAGE_ID = "Message-Id";
  public static final String HEADER_SUBJECT = "Subject";
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
  public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

  public static final String HEADER_DIENSTKENNUNG = "X-KIM-Dienstkennung";
  public static final String HEADER_DATE = "Date";
  public static final String HEADER_TO = "To";
  public static final String HEADER_REPLY_TO = "Reply-To";
  public static final String HEADER_KIM_CM_VERSION = "X-KIM-CMVersion";
  public static final String HEADER_KIM_PT_VERSION = "X-KIM-PTVersion";
  public static final String HEADER_KIM_KON_VERSION = "X-KIM-KONVersion";
  public static final String HEADER_KIM_ERROR = "X-KIM-Fehlermeldung";
  public static final String HEADER_KIM_INTEGRITY_CHECK = "X-KIM-IntegrityCheckResult";
  public static final String HEADER_KIM_DECRYPTION_RESULT = "X-KIM-DecryptionResult";
  public static final String HEADER_KIM_MALWARE_SCAN_RESULT = "X-KIM-MalwareScanResult";
  public static final String HEADER_KIM_AUTH = "X-KIM-Auth";
  public static final String HEADER_KIM_INTEGRITY_CHECK_REF_ID = "X-KIM-IntegrityCheckRefID";
  public static final String X_KIM_HEADER_PREFIX = "X-Kim";
  public static final String X_KIM_HEADER_AUTH = "X-KIM-Auth";
  public static final String CONTENT_TRANSFER_ENCODING_8BIT_VALUE = "8bit";


  private static final Logger LOG = LoggerFactory.getLogger(MimeUtils.class);
  /**
   * Maximum characters per folded line, counting the leading TAB but not the CRLF.
   */
  private static final int JWT_FOLD_LINE_LENGTH = 70;

  private MimeUtils() {
    // do not instantiate - use only static methods
  }

  /**
   * Interpret the JWT Value as Header value and folds (wraps) long JWTs to {@value JWT_FOLD_LINE_LENGTH} characters per line, by inserting a CRLF sequence
   * followed by a TAB. Additionally a fold is inserted after every dot.
   *
   * @param jwtValue the JWT value
   * @return the folded JWT Header value
   */

  public static String foldJwtHeaderValue(String jwtValue) {
    if (StringUtils.isBlank(jwtValue)) {
      return jwtValue;
    } else {
      // Strips any earlier folding first, so folding an already folded value gives the same output
      // instead of adding extra breaks.
      jwtValue = unfoldJwtHeaderValue(jwtValue);
    }

    // Every dot ends a line, so the length count restarts after each dot-separated segment.
    String dotFolded = jwtValue.replace(".", ".\r\n\t");

    StringBuilder result = new StringBuilder();
    // Counter for current line size
    int lineLength = 0;
    // The first line starts at 0, so a header name written before the value is not counted toward
    // the limit.
    int i = 0;
    int length = dotFolded.length();
    while (i < length) {
      // If there's already an existing CRLF + TAB -> replace with new CRLF + TAB
      if (i + 3 <= length && dotFolded.charAt(i) == '\r' && dotFolded.charAt(i + 1) == '\n' && dotFolded.charAt(i + 2) == '\t') {
        result.append("\r\n\t");
        lineLength = 1; // Reset for new Line, contains 1 TAB char
        i += 3;
        continue;
      }
      // If the current line is too long, break and add TAB
      if (lineLength >= JWT_FOLD_LINE_LENGTH) {
        result.append("\r\n\t");
        lineLength = 1;
      }
      // Add character
      result.append(dotFolded.charAt(i));
      lineLength++;
      i++;
    }

    return result.toString();
  }

  /**
   * Removes all possible folding sequences from the given JWT Header value.
   * @param headerValue the JWT Header value that possibly is folded.
   *
   * @return a JWT Header value without any folding sequences or <code>null</code> if the given parameter is <code>null</code>
   */
  public static String unfoldJwtHeaderValue(String headerValue) {
    if (headerValue == null) {
      return null;
    }

    // Every space, tab, CR and LF is dropped after unfolding, not only fold sequences, so any
    // whitespace inside the value disappears too.
    String unfolded = MimeUtility.unfold(headerValue);

    // use regex to jump over TAB!
    return unfolded.replaceAll("[ \t\r\n]+", "");
  }

  /**
   * Generates a uuid as String.
   *
   * @return uuid as String.
   */
  public static String generateIntegrityCheckRefId() {
    return UUID.randomUUID().toString();
  }

  public static MimeBodyPart createInnerMailAttachmentPart(Message innerMail, String refId) throws MessagingException, IOException {
    // createPart inserts the name verbatim into name= and filename=, which is why quotes are added
    // here.
    String filename = refId + ".eml";
    byte[] rawMail = toByteArray(innerMail.toMimeMessage());
    return MimeUtils.createPart(rawMail, MIME_RFC822, null, "\"" + filename + "\"");
  }

  public static MimeBodyPart createVerificationReportAttachmentPart(byte[] reportBytes, String refId) throws MessagingException {
    String contentType = detectVerificationReportContentType(reportBytes);
    // Only content recognised as XML gets .xml. Empty or unrecognised reports get .bin with
    // application/octet-stream.
    String extension = "application/xml".equals(contentType) ? ".xml" : ".bin";
    String filename = "VerificationReport_" + refId + extension;
    return MimeUtils.createPart(reportBytes, contentType, null, "\"" + filename + "\"");
  }

  /**
   * Looks only at the first significant byte. A '<' after an optional UTF-8 byte order mark and
   * leading bytes up to 0x20 means XML; anything else counts as binary.
   */
  static String detectVerificationReportContentType(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return "application/octet-stream";
    }

    int offset = 0;
    // Skips a UTF-8 byte order mark (EF BB BF).
    if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
      offset = 3;
    }

    while (offset < bytes.length && (bytes[offset] & 0xFF) <= 0x20) {
      offset++;
    }

    // Input that holds only a byte order mark and leading whitespace is treated as binary.
    if (offset >= bytes.length) {
      return "application/octet-stream";
    }

    if (bytes[offset] == (byte) '<') {
      return "application/xml";
    }

    return "application/octet-stream";
  }

  /**
   * Serialises headers and body exactly as writeTo writes them, holding the whole message in
   * memory.
   */
  public static byte[] toByteArray(MimePart message) throws IOException, MessagingException {
    try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      message.writeTo(buffer);
      return buffer.toByteArray();
    }
  }

  /**
   * creates a MimeMessage from an InputStream without using a session.
   *
   * @param content inputstream with mime content
   * @return the mime message without session
   * @throws MessagingException if content not readable
   */
  public static MimeMessage createSessionlessMessage(InputStream content) throws MessagingException {
    // Each call builds its own Session from empty properties rather than using a shared default
    // session.
    return new MimeMessage(Session.getInstance(new Properties()), content) {
      /**
       * Keeps the existing message ID instead of generating a new one.
       */
      @Override
      protected void updateMessageID() {
        //to prevent automagically new messageID
      }
    };
  }

  public static MimeMessage createSessionlessMessage() {
    return new MimeMessage(Session.getInstance(new Properties())) {
      /**
       * Keeps the existing message ID instead of generating a new one.
       */
      @Override
      protected void updateMessageID() {
        //to prevent automagically new messageID
      }
    };
  }

  /**
   * Depth-first, parent before children. A matching part is added, and if it is multipart its
   * children are still searched. A null part gives an empty list.
   */
  public static List<MimePart> getContent(MimePart part, String type) throws MessagingException, IOException {
    LOG.debug("getContent of type {} from part", type);
    List<MimePart> found = new ArrayList<>();
    if (part == null) {
      return found;
    }

    if (part.isMimeType(type)) {
      found.add(part);
    }

    if (part.isMimeType(MIME_MULTIPART)) {
      Multipart mp = (Multipart) part.getDataHandler().getContent();
      for (int i = 0; i < mp.getCount(); i++) {
        // Assumes every child is a MimeBodyPart; any other BodyPart type causes a
        // ClassCastException.
        found.addAll(getContent((MimeBodyPart) mp.getBodyPart(i), type));
      }
    }

    return found;
  }

  public static MimeBodyPart createPart(MimeMessage message) throws MessagingException, IOException {
    // Wraps the serialised message as message/rfc822 with no name and no Content-Disposition.
    return createPart(toByteArray(message), MIME_RFC822, null, null);
  }

  /**
   * The content bytes are taken as the raw body, already in the given transfer encoding; nothing
   * is encoded here. Without a mime type no Content-Type is set, and attachmentName is ignored.
   */
  public static MimeBodyPart createPart(byte[] content, String mimeType, String contentEncoding, String attachmentName) throws MessagingException {
    LOG.debug("create Part {} - {} - {}", mimeType, contentEncoding, attachmentName);
    InternetHeaders headers = new InternetHeaders();

    if (StringUtils.isNotBlank(mimeType)) {
      if (StringUtils.isNotBlank(attachmentName)) {
        // attachmentName is inserted exactly as given, so callers add quotes when the name may
        // hold spaces or special characters.
        headers.addHeader(HEADER_CONTENT_TYPE, mimeType + "; name=" + attachmentName);
        headers.addHeader(HEADER_CONTENT_DISPOSITION, "attachment; filename=" + attachmentName);
      } else {
        headers.addHeader(HEADER_CONTENT_TYPE, mimeType);
      }
    }

    if (StringUtils.isNotBlank(contentEncoding)) {
      headers.addHeader(HEADER_CONTENT_TRANSFER_ENCODING, contentEncoding);
    }

    return new MimeBodyPart(headers, content);
  }

  public static MimeBodyPart createPart(DataSource source) throws MessagingException {
    MimeBodyPart part = new MimeBodyPart();
    // The DataHandler reads from the source only when the part is written, so the source must stay
    // readable until then.
    part.setDataHandler(new DataHandler(source));
    return part;
  }

  /**
   * eppends a MimeBodyPart to the given message and returnes the message.
   *
   * @param message to extend with mime part
   * @param attachment the attachment to attach to the message
   * @return the message with the new attachment
   * @throws MessagingException if something goes wrong when appending the part
   * @throws IOException if ther is am system io error
   */
  public static MimeMessage attachPart(MimeMessage message, MimeBodyPart attachment) throws MessagingException, IOException {
    // The returned MimeMessage is built from the Message model, not the object that was passed in.
    Message simpleMsg = new Message(message);
    simpleMsg.addAttachment(attachment);
    return simpleMsg.toMimeMessage();
  }

  public static DataSource createDataSource(MimePart part) throws MessagingException, IOException {
    DataHandler dataHandler = part.getDataHandler();
    DataSource dataSource = dataHandler.getDataSource();

    String contentType = dataSource.getContentType();
    // Reads the whole content into memory, so the result no longer depends on the part's stream.
    byte[] content;
    try (InputStream in = dataSource.getInputStream()) {
      content = IOUtils.toByteArray(in);
    }
    ByteArrayDataSource result = new ByteArrayDataSource(content, contentType);
    String dataSourceName = getDataSourceName(part, dataSource);
    result.setName(dataSourceName);
    return result;
  }

  /**
   * Prefers the data source name, falls back to the part file name, and decodes RFC 2047 encoded
   * words. An empty or missing name yields null.
   */
  private static String getDataSourceName(Part part, DataSource dataSource) throws MessagingException, UnsupportedEncodingException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("search datasource name - part ({}) - datasource ({})", part.getFileName(), dataSource.getName());
    }

    // try the datasource name
    String result = dataSource.getName();

    if (result == null || result.length() == 0) {
      // try part filename instead
      result = part.getFileName();
    }

    if (result != null && result.length() > 0) {
      result = MimeUtility.decodeText(result);
    } else {
      result = null;
    }
    return result;
  }

  public static Optional<ContentType> toContentType(String type) {
    LOG.debug("create ContentType for {}", type);

    if (StringUtils.isBlank(type)) {
      return Optional.empty();
    }

    try {
      return Optional.of(new ContentType(type));
    } catch (ParseException e1) {
      try {
        // handle non-standard content-types (e.g. text/plain; format=flowed; charset=iso-8859-1)
        int indexOf = type.indexOf(';');
        // The fallback keeps only the base type and drops all parameters such as charset. If the
        // type has no ';', or starts with one, the result is empty.
        if (indexOf > 0) {
          return Optional.of(new ContentType(type.substring(0, indexOf)));
        } else {
          return Optional.empty();
        }
      } catch (ParseException pex2) {
        return Optional.empty();
      }
    }
  }

  /**
   * Gets the size of a given mime message.
   *
   * @param message given mime message
   * @return size of the message
   * @throws MessagingException in case of error in message structure
   * @throws IOException in case of io error
   */
  public static long size(MimeMessage message) throws MessagingException, IOException {
    // Counts the serialised bytes without keeping them, so large messages are measured without
    // buffering.
    try (CountingOutputStream out = new CountingOutputStream(OutputStream.nullOutputStream())) {
      message.writeTo(out);
      return out.getByteCount();
    }
  }

  /**
   * Extracts a from Email address in the form x@example.com from message with strange from field.
   * @param message MimeMessage
   * @return String of found Email or the full address string if none is found
   * @throws MessagingException Error from Message reading
   */
  public static String extractFrom(MimeMessage message) throws MessagingException {

    // Only the first From address is used, with Sender as the fallback. With neither, fromEmail is
    // null and toString throws a NullPointerException.
    Address fromEmail = message.getFrom() != null && message.getFrom().length > 0
        ? message.getFrom()[0] : message.getSender();
    String result = fromEmail.toString();

    Pattern pattern = Pattern.compile(
        "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z-]{2,63}",
        Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(result);

    while (matcher.find()) {
      result = matcher.group();
    }

    return result;
  }

  public static void copyHeaders(Message destination, MimeMessage source, String... headers) throws MessagingException {
    for (String header : headers) {
      // Multi-valued headers are copied with their first value only, because a null delimiter
      // returns just the first occurrence. Blank or missing headers are skipped.
      if (StringUtils.isNotBlank(source.getHeader(header, null))) {
        destination.setHeader(header, source.getHeader(header, null));
      }
    }
  }

  public static void copyHeaders(Message destination, MimeMessage source) throws MessagingException {
    Enumeration<Header> headers = source.getAllHeaders();
    while (headers.hasMoreElements()) {
      Header header = headers.nextElement();
      // A header name that occurs several times is set once per occurrence, each time with its
      // first value.
      destination.setHeader(header.getName(), source.getHeader(header.getName(), null));
    }
  }

  public static void copyInnerMailHeadersToErrorMessage(Message errorMsg, MimeMessage innerMailMime) throws MessagingException {
    copyHeaders(errorMsg, innerMailMime, "From", HEADER_TO, "Cc", HEADER_DATE, HEADER_REPLY_TO, HEADER_DIENSTKENNUNG);
  }

  public static Message toMessageModel(MimeMessage message) {
    try {
      // Returns null for unparsable input instead of throwing, so callers must check for null.
      return new Message(message);
    } catch (IOException | MessagingException e) {
      LOG.warn("Message format invalid", e);
      return null;
    }
  }

  public static boolean hasErrorHeader(Message input) {
    // An empty or whitespace-only error header counts as no error.
    return StringUtils.isNotBlank(input.getHeader(HEADER_KIM_ERROR));
  }

  /* ==++== Dot Stuffing ==++== */

  /**
   * <p>
   * Performs RFC5321 Section 4.5.2 Dot Stuffing.
   * <blockquote>
   * If a line of mail text, as received during mail transfer  or  during
   * mail  composition,  happens to begin with a "." character, then an
   * extra "." MUST be inserted in front of that character.  A "line" in
   * this context is only a block of mail terminated by <CRLF>; if a
   * block of mail text ends in something other than <CRLF>, it is  not,
   * in this sense, a line.  All mail text blocks generated by a client
   * or received by an SMTP server MUST obey a similar rule (the "."  is
   * not to be inserted at the beginning of a line unless the mail text
   * first contained in that line begins with a ".").  The mail data may
   * contain any of the 128 ASCII characters, all of which are to be
   * delivered intact.  The full 8-bit ASCII code MAY be used in mail
   * headers (see [40]) and sometimes is in the message body as well.
   * All characters of the mail data are to be delivered to the recipient
   * mailboxes intact.  The SMTP-transmitted representation of all mail
   * data uses a 7-bit ASCII representation, and the translations needed
   * to achieve this are described subsequently.  Use of "transparency"
   * (dot-stuffing) procedures, which are subsequently described in
   * detail, are also required to insure that message text that begins
   * with a "." is not misinterpreted as the end-of-data marker.
   * </blockquote>
   * @param inputMessage the given input message.
   * @return the stuffed message.
   * @throws IOException if writing the message to a byte stream fails.
   * @throws MessagingException if creating the resulting message fails.
   */
  public static MimeMessage doDotStuffing(MimeMessage inputMessage) throws IOException, MessagingException {
    // Convert input message to string
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The whole message is stuffed, headers included, not only the body.
    inputMessage.writeTo(baos);
    String mail = baos.toString(StandardCharsets.ISO_8859_1);

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // println ends every line with the platform line separator, and the last line always gets one
    // even if the input ended without a line break.
    PrintStream printStream = new PrintStream(outputStream, false, StandardCharsets.ISO_8859_1);

    // For each line add a dot if it starts with a dot.
    // Comparing CR LF with CR printing CR LF looks like this and works for both.
    mail.lines().collect(Collectors.toList()).forEach(line -> printStream.println(line.startsWith(".") ? "." + line : line));

    // Create MimeMessage from altered string. If printStream worked correctly, no CR should be in string.
    return createSessionlessMessage(new ByteArrayInputStream(outputStream.toByteArray()));
  }

  /**
   * Does the RFC5321 Section 4.5.2 described dot stuffing by adding a dot before a line
   * that starts with a dot. This isn't optimized, use
   * doDotStuffing(MimeMessage) if possible!
   * 
   * @param oooMessage the string that
   * @return the stuffed string
   */
  public static String doDotStuffing(String oooMessage) {
    // Null input throws. The split drops trailing empty lines, so '.a\r\nb\r\n' becomes '..a\r\nb'
    // with no final CRLF. A lone CR is not treated as a line break.
    String[] split = oooMessage.replace("\r\n", "\n").split("\n");
    List<String> result = new ArrayList<>();
    for (String line : split) {
      result.add(line.startsWith(".") ? "." + line : line);
    }
    return StringUtils.join(result, "\r\n");
  }

  /* ==++== Dot Unstuffing ==++== */

  /**
   * <p>
   * Reverts RFC5321 Section 4.5.2 Dot Stuffing.
   * <blockquote>
   * If a line of mail text, as received during mail transfer  or  during
   * mail  composition,  happens to begin with a "." character, then an
   * extra "." MUST be inserted in front of that character.  A "line" in
   * this context is only a block of mail terminated by <CRLF>; if a
   * block of mail text ends in something other than <CRLF>, it is  not,
   * in this sense, a line.  All mail text blocks generated by a client
   * or received by an SMTP server MUST obey a similar rule (the "."  is
   * not to be inserted at the beginning of a line unless the mail text
   * first contained in that line begins with a ".").  The mail data may
   * contain any of the 128 ASCII characters, all of which are to be
   * delivered intact.  The full 8-bit ASCII code MAY be used in mail
   * headers (see [40]) and sometimes is in the message body as well.
   * All characters of the mail data are to be delivered to the recipient
   * mailboxes intact.  The SMTP-transmitted representation of all mail
   * data uses a 7-bit ASCII representation, and the translations needed
   * to achieve this are described subsequently.  Use of "transparency"
   * (dot-stuffing) procedures, which are subsequently described in
   * detail, are also required to insure that message text that begins
   * with a "." is not misinterpreted as the end-of-data marker.
   * </blockquote>
   * @param inputMessage the given input message.
   * @return the unstuffed message.
   * @throws IOException if writing the message to a byte stream fails.
   * @throws MessagingException if creating the resulting message fails.
   */
  public static MimeMessage invertDotStuffing(MimeMessage inputMessage) throws IOException, MessagingException {
    // Lines are re-terminated with the platform line separator, as in doDotStuffing.
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream, false, StandardCharsets.ISO_8859_1)) {

      // Convert input message to string
      inputMessage.writeTo(baos);
      // Removes one leading dot from every line that has one, whether or not stuffing added it:
      // '..x' becomes '.x' and '.' becomes an empty line.
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), StandardCharsets.ISO_8859_1));
      String line;
      while ((line = reader.readLine()) != null) {
        // If a line starts with a dot, remove it
        printStream.println(line.startsWith(".") ? line.substring(1) : line);
      }

      // Create MimeMessage from altered string. If printStream worked correctly, no CR should be in string.
      return createSessionlessMessage(new ByteArrayInputStream(outputStream.toByteArray()));
    }
  }

  /**
   * Reverts the RFC5321 Section 4.5.2 described dot stuffing by removing a dot before a line
   * that starts with a dot. This isn't optimized, use
   * invertDotStuffing(MimeMessage) if possible!
   * 
   * @param oooMessage the string that
   * @return the unstuffed string
   */
  public static String invertDotStuffing(String oooMessage) {
    // Same line handling as doDotStuffing(String): trailing line breaks are lost and lines are
    // joined with CRLF.
    String[] split = oooMessage.replace("\r\n", "\n").split("\n");
    List<String> result = new ArrayList<>();
    for (String line : split) {
      result.add(line.startsWith(".") ? line.substring(1) : line);
    }
    return StringUtils.join(result, "\r\n");
  }


  /**
   * Joins all TO recipients of the message into a comma separated string.
   */
  private static String extractRecipientsToCombinedStringFromAddressArray(MimeMessage message) throws MessagingException {
    Address[] recipients = message.getRecipients(jakarta.mail.Message.RecipientType.TO);
    if (recipients == null || recipients.length < 1) {
      return "";
    }
    return Arrays.stream(recipients).map(Address::toString).collect(Collectors.joining(", "));
  }

}
