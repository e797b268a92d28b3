/*
 * Supplies the parts every version-specific attachment client shares: the injected factory that
 * builds configured HTTP clients, a fallback message ID for mails lacking one, upgrading plain
 * http addresses, debug logging of failures, and turning an AddMaildataRequest into multipart form
 * parts for upload. Subclasses call maybeGenerateMessageId before buildMultipartParameter so the
 * messageID part is filled.
 */
package de.garvatia.dranovia.clientmodul.core.kas;

import de.garvatia.dranovia.clientmodul.core.util.MessageIdUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.AttachmentBuilder;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAttachmentApiClient implements AttachmentApiClient {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractAttachmentApiClient.class);

  protected final AttachmentApiClientFactory webClientFactory;

  public AbstractAttachmentApiClient(AttachmentApiClientFactory webClientFactory) {
    this.webClientFactory = webClientFactory;
  }

  /**
   * Changes the request in place; a null or empty message ID is replaced by one derived from the
   * sender mailbox, and an existing ID is left as it is.
   */
  protected void maybeGenerateMessageId(AddMaildataRequest addMaildataRequest, String senderMailbox) {
    // falls keine Message-ID bei der Email gesetzt ist, muss eine Dummy-Message-ID erstellt werden
    if (StringUtils.isEmpty(addMaildataRequest.getMessageID())) {
      String messageId = MessageIdUtils.generateMessageIdFromEmail(senderMailbox);
      LogTool.logOperation(
          LogTool.LogSeverity.INFO,
          "Benutze Dummy-Message-ID {} für den KAS-Upload, da die versendete Email keine Message-ID besitzt",
          messageId);
      addMaildataRequest.setMessageID(messageId);
    }
  }

  protected String ensureHttps(String attachmentUrl) {
    // An address starting with http: is switched to https: unless it contains localhost anywhere,
    // so local servers keep plain HTTP; https addresses and null come back unchanged.
    if (StringUtils.startsWithIgnoreCase(attachmentUrl, "http:") && !attachmentUrl.contains("localhost")) {
      return attachmentUrl.replaceFirst("http:", "https:");
    }
    return attachmentUrl;
  }

  protected void handleException(Exception e, String operationName) {
    // Logs only at debug level; each caller rethrows the exception itself after this call.
    LOG.debug("Error during {} operation", operationName, e);
  }

  protected static List<Attachment> buildMultipartParameter(
    AddMaildataRequest request,
    SimpleDateFormat simpleDateFormat
  ) {
    // Builds four form-data parts in fixed order: messageID, recipients, expires and attachment,
    // and only the mail content part carries the file name the-mail.
    List<Attachment> attachments = new ArrayList<>();
    attachments.add(buildAttachment("messageID", request.getMessageID(), null));
    attachments.add(buildAttachment("recipients", getJoinedRecipients(request.getRecipients()), null));
    attachments.add(buildAttachment("expires", formatDate(request.getExpires(), simpleDateFormat), null));
    attachments.add(buildAttachment("attachment", request.getAttachment(), "the-mail"));
    return attachments;
  }

  private static String formatDate(Date date, SimpleDateFormat dateFormat) {
    // A missing expiry date is sent as an empty string; the part itself is still included.
    if (date == null) {
      return "";
    }
    return dateFormat.format(date);
  }

  protected static Attachment buildAttachment(String partName, Object value, String fileName) {
    AttachmentBuilder attachmentBuilder = new AttachmentBuilder().id(partName).object(value);
    return fileName == null
        ? attachmentBuilder.contentDisposition(buildContentDisposition(partName)).build()
        : attachmentBuilder.contentDisposition(buildContentDisposition(partName, fileName)).build();
  }

  protected static ContentDisposition buildContentDisposition(String partName) {
    return new ContentDisposition(String.format("form-data; name=\"%s\"", partName));
  }

  protected static ContentDisposition buildContentDisposition(String partName, String fileName) {
    return new ContentDisposition(String.format("form-data; name=\"%s\"; filename=\"%s\"", partName, fileName));
  }

  protected static String getJoinedRecipients(List<String> recipients) {
    // Null or empty lists become an empty string; recipients a and b become a,b with no spaces.
    if (recipients == null || recipients.isEmpty()) {
      return "";
    }
    return String.join(",", recipients);
  }
}
