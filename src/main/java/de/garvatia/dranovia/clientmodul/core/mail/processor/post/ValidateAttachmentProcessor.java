/*
 * Checks that the attachment stored on the KAS has the encrypted size the mail announces, for
 * mails whose Content-Disposition header is x-kas. process sends a HEAD request through
 * AttachmentService using the attachmentUrl, the user name and the Konnektor ID from the login
 * context, then reads the Content-Length of the reply. validateKasSize compares that length with
 * the attachmentEncSize parameter and reports a mismatch as a KasException with status 409.
 * process turns that exception into a notice with error code 4020. If the size cannot be fetched,
 * the message passes on unchanged.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import de.garvatia.dranovia.clientmodul.core.kas.AttachmentService;
import de.garvatia.dranovia.clientmodul.core.kas.KasException;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.MailHeader;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.internet.MimeMessage;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@ProcessorPriority(priority = 12)
public class ValidateAttachmentProcessor extends ReceiveMessagePostProcessor<Message> {

    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    private static final Logger LOG = LoggerFactory.getLogger(ValidateAttachmentProcessor.class);

    @Inject
    private AttachmentService attachmentService;

    @Inject
    private MailMessageBundle msgBundle;

    @Inject
    private ErrorMailService errorMailService;

    @Override
    public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        try {
            var ctx = parameters.getParameter("ctx", LoginContext.class);
            var origMsg = parameters.getParameter("originalMsg", MimeMessage.class);

            try {
                Long respSize;
                // Any failure while fetching the size, including a KasException from the HEAD
                // call, is caught here and the mail is returned unchecked; only the later size
                // comparison can lead to the 409 notice.
                try {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "Anfrage nach der Größe des Attachments. Bitte warten...");
                    respSize = extractContentLengthFromHeader(ctx, parameters);
                } catch (Exception e) {
                    LOG.error("Error while read attachment headers from kas {}", e.getMessage());
                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Metainformation der Mail konnte nicht vom KAS abgerufen werden");
                    return input;
                }
                
                // Runs only after a size has been fetched and parsed.
                validateKasSize(respSize, parameters);
                
            } catch (KasException e) {
                // StringUtils.contains is null-safe, so a KasException without a status is
                // rethrown, and any status text containing 409 counts as a mismatch.
                if (StringUtils.contains(e.getHttpStatus(), "409")) {
                    LOG.error("Error while head attachment from kas {}", e.getMessage());

                    LogTool.logOperation(LogTool.LogSeverity.ERROR, "Der Abgleich der auf dem KAS abgelegten Daten mit dem Header X-KIM-KAS-Enc Size stimmt nicht überein");
                    return new Message(errorMailService.createReceivingDsnMessage(
                            origMsg,
                            msgBundle.errorKimKasAttachmentSizeTitle(),
                            msgBundle.errorKimKasAttachmentSizeMessage(),
                            new KimMailErrorCode[]{KimMailErrorCode.CODE_4020}));
                } else {
                    // Other KAS errors go on to the outer catch and end up as
                    // MailProcessorException.
                    throw e;
                }
            }

        } catch (Exception e) {
            throw new BaseMailHandler.MailProcessorException(e);
        }
        
        return input;
    }

    @Override
    public boolean isAcceptable(Message message, MessageProcessorParameter parameters) {

        try {
            // The step is gated on the attachmentSize parameter, while validateKasSize compares
            // against attachmentEncSize; a failing parameter lookup counts as not acceptable.
            Long kasSize = parameters.getParameter("attachmentSize", Long.class);
            return contentDispositionHeaderExists(message) && kasSize != null;
        } catch (Exception e) {
            return false;
        }
    }

    private Long extractContentLengthFromHeader (LoginContext ctx, MessageProcessorParameter parameters) {
        MultivaluedMap<String, Object> headerMap = attachmentService.headMaildata(parameters.getParameter("attachmentUrl", String.class),
        ctx.getUsername(), ctx.getKonnektorContext().getKonnektorId());

        // Takes the first Content-Length value; a missing header or non-numeric text throws, which
        // process treats as a failed fetch.
        String sizeStr = headerMap.get(HEADER_CONTENT_LENGTH).getFirst().toString();
        return Long.parseLong(sizeStr);
    }

    private void validateKasSize (Long respSize, MessageProcessorParameter parameters) {
        Long encSize = parameters.getParameter("attachmentEncSize", Long.class);
        
        // A mail without an announced encrypted size passes without any comparison.
        if (encSize == null) {
            LOG.debug("Attachment size is not specified in the header. Validation will be skipped.");
            return;
        }

        LOG.debug("Validating attachment size: expected from header = {}, actual = {}", encSize, respSize);

        // Objects.equals compares the Long values: 2048 from the KAS against 2048 announced
        // passes, while 2048 against 2064 throws.
        if (!Objects.equals(respSize, encSize)) {
            LOG.error("Attachment size is incorrect.");
            // Status 409 is the marker process looks for to send the size-mismatch notice.
            throw new KasException("Attachment size mismatch", "409");
        }
    }

    /**
     * True only when the header's value is x-kas, ignoring case, not merely when the header
     * exists; a missing header is read as empty and gives false.
     */
    private boolean contentDispositionHeaderExists(Message mail) {
        return headerEquals(mail);
    }

    private boolean headerEquals(Message mail) {

        return StringUtils.equalsIgnoreCase(Optional
                .ofNullable(mail.getHeader(MailHeader.CONTENT_DISPOSITION_HEADER.toString()))
                .orElse(StringUtils.EMPTY), "x-kas");
    }
}
