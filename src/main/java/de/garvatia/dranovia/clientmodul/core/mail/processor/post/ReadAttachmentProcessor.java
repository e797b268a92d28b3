package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsReceiveMessageServiceI;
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
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Message} processor for reading the content of an KAS attachment. It is only executed if the
 * Content-Disposition header of the message is "x-kas". After reading the content from kas successfully it sets the
 * content in the parameter "attachmentFile".
 *
 */
@ApplicationScoped
@ProcessorPriority(priority = 13)
public class ReadAttachmentProcessor extends ReceiveMessagePostProcessor<Message> {

	/**
	 * Finds any 3-digit HTTP status code (100-599) that is not part of a longer number.
	 * <p>
	 * Matches examples:
	 * "429", "403 Forbidden", "KAS-Fehler 404 Not Found", "Fehler: 500 Internal Server Error"
	 * <p>
	 * Avoids false positives like:
	 * "1123 error"  → "123" is inside a longer number
	 */
	private static final Pattern HTTP_CODE = Pattern.compile(
			"(?<!\\d)"		// no digit before
					+ "([1-5]\\d{2})"	// 100–599
					+ "(?!\\d)"		// no digit after
	);

	/**
	 * A Logger object.
	 */
    private static final Logger LOG = LoggerFactory.getLogger(ReadAttachmentProcessor.class);
    
	/**
	 * Checked by substring on the status text, so any status containing "429" counts.
	 */
	private static final String TOO_MANY_REQUESTS = "429";
    @Inject
    private AttachmentService attachmentService;

    @Inject
    private MailMessageBundle msgBundle;
    
    @Inject
    private CoreConfigurationService configurationService;
    
    @Inject
    private ErrorMailService errorMailService;
    
    @Inject
    private DeveloperToolsReceiveMessageServiceI devTools;

    @Override
    public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        try {
        	
    		// origMsg, not input, is the base for every DSN built here.
    		LoginContext ctx = parameters.getParameter("ctx", LoginContext.class);
    		MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);     
            byte[] attachment;

            //download request to kas
        	try {
        		LogTool.logOperation(LogTool.LogSeverity.INFO, "Lade Mail vom KAS herunter. Bitte warten...");
                // The URL is the transformed link stored by ExtractKasStructureProcessor.
                attachment = this.attachmentService.readMaildata(
                        parameters.getParameter("attachmentUrl", String.class),
                        ctx.getUsername(), ctx.getKonnektorContext().getKonnektorId());

                if (configurationService.isDebugmode()) {
                    devTools.saveKasDataEncrypted(input.toMimeMessage(), attachment);
                }
            } catch (KasException ke) {
                LOG.error("Error while read attachment from kas {}", ke.getMessage());
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "Mail konnte nicht vom KAS abgerufen werden");
                
                // Checked before isPersistentError. A 429 would otherwise count as persistent, but
                // it gets its own DSN with code 4013.
                if (StringUtils.contains(ke.getHttpStatus(), TOO_MANY_REQUESTS)) {
                	return new Message(errorMailService
                            .createReceivingDsnMessage(origMsg,
                            		msgBundle.errorKimKasAttachmentTooManyRequestsTitle(),
                            		msgBundle.errorKimKasAttachmentTooManyRequestsMessage(ctx.getUsername()),
                                    KimMailErrorCode.CODE_4013));
                } 
                // Persistent and non-persistent errors both use code 4006 and differ only in title
                // and message text.
                if(isPersistentError(ke.getHttpStatus())) {
                	return new Message(errorMailService
                            .createReceivingDsnMessage(origMsg,
                            		msgBundle.errorKimKasAttachmentKonsistentDownloadErrorTitle(),
                            		msgBundle.errorKimKasAttachmentKonsistentDownloadErrorMessage(ctx.getUsername()),
                                    KimMailErrorCode.CODE_4006));
                } else {
                	return new Message(errorMailService
                            .createReceivingDsnMessage(origMsg,
                            		msgBundle.errorKimKasAttachmentReadTitle(),
                            		msgBundle.errorKimKasAttachmentReadMessage(ctx.getUsername()),
                                    KimMailErrorCode.CODE_4006));	
				}       
            } 
            
            // Reached only after a successful download. Every KAS error above returns a DSN
            // without setting this parameter.
            parameters.setParameter("attachmentFile", attachment);
            return input;
        } catch (Exception e) {
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    /** 
     * Check if an HTTP error should be treated as an error which isn't recoverable (consistent error):
     * - If several 3-digit codes appear → the first valid one is used
     * - If that code is outside 400–499 → treat as non-persistent
     * - If no valid HTTP status code is found → treat as non-persistent error
     * - If the input is null → treat as persistent error
     *
     * @param input Text that may contain an HTTP status code
     * @return true if the error is persistent, false otherwise
	 */
	public static boolean isPersistentError(String input) {
		// "Error 500 after 404" gives false, because the first match, 500, decides.
		if (input == null) {
			return true; // treat null input as persistent error
		}

		Matcher m = HTTP_CODE.matcher(input);

		if (m.find()) {
			// The group is always exactly three digits, so parsing cannot fail or overflow.
			int code = Integer.parseInt(m.group(1));
			// persistent only if 400–499
			return code >= 400 && code <= 499;
		}

		// No code found → treat as non-persistent error
		return false;
	}
    
    @Override
    public boolean isAcceptable(Message message, MessageProcessorParameter parameters) {
        try {
            return contentDispositionHeaderExists(message);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean contentDispositionHeaderExists(Message mail) throws MessagingException, IOException {
    	
    	return headerEquals(mail, MailHeader.CONTENT_DISPOSITION_HEADER, "x-kas");
    }
    
    private boolean headerEquals(final Message mail, final MailHeader header, String equalsString) throws MessagingException {
    	return StringUtils.equalsIgnoreCase(Optional.ofNullable(mail.getHeader(header.toString())).orElse(""), equalsString);
    }
}
