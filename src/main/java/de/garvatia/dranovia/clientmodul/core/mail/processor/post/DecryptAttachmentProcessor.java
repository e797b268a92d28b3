/*
 * Decrypts a KAS attachment, checks its hash and parses the result into a new message that is
 * returned in place of the input, but only for mails whose Content-Disposition header equals
 * "x-kas", ignoring case. It reads the downloaded bytes from parameter "attachmentFile", which
 * ReadAttachmentProcessor sets. It reads the key and expected hash from "encKey" and "sha256",
 * which ExtractKasStructureProcessor sets. A decryption failure becomes a DSN with code 4007, and
 * a hash mismatch becomes a DSN with code 4012 built by createIntegrationFailureMessage. Any other
 * exception is rethrown as MailProcessorException.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.EncryptionAttachmentService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsReceiveMessageServiceI;
import de.garvatia.dranovia.clientmodul.core.exception.AttachmentEncryptException;
import de.garvatia.dranovia.clientmodul.core.exception.AttachmentIntegrityException;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.MailHeader;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Message} processor for decrypting the attachment from a KIM request. It is only executed if the
 * Content-Disposition header of the message is "x-kas".
 *
 */
@ApplicationScoped
@ProcessorPriority(priority = 14)
public class DecryptAttachmentProcessor extends ReceiveMessagePostProcessor<Message> {
	
    private static final Logger LOG = LoggerFactory.getLogger(DecryptAttachmentProcessor.class);

    /**
     * Decrypts the attachment and validates its hash. On a mismatch it raises an
     * AttachmentIntegrityException that carries the decrypted bytes.
     */
    @Inject
    private EncryptionAttachmentService service;
    
    @Inject
    private MailMessageBundle msgBundle;
    
    /**
     * Supplies the debug-mode switch and the flag that decides whether the decrypted original mail
     * is attached to an integrity-failure DSN.
     */
    @Inject
    private CoreConfigurationService configurationService;
    
    @Inject
    private DeveloperToolsReceiveMessageServiceI devTools;

    /**
     * Builds the DSN messages returned on decryption and integrity failures.
     */
    @Inject
    private ErrorMailService errorMailService;

    @Override
    public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {

    	 // Read before the try block so the decryption-error catch can address its DSN to the
    	 // originally received message.
    	 MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);     
    	try {
    		
    		byte[] kasAttachment = parameters.getParameter("attachmentFile", byte[].class);
			String key = parameters.getParameter("encKey", String.class);
			String sha = parameters.getParameter("sha256", String.class);
    	
    		LogTool.logOperation(LogTool.LogSeverity.INFO, "KAS Mail wird Entschlüsselt");
    	
    		LOG.debug("Decrypt KAS-Attachment with key from X-KAS-Structure");
        
    		// A failure that surfaces as AttachmentEncryptException skips all later steps and ends
    		// in the 4007 DSN below.
    		byte[] decrypt = service.decrypt(key, kasAttachment);
    		LOG.debug("Check hash from decrypted mail against hash in X-KAS-Structure");
    		    		    		
			LogTool.logOperation(LogTool.LogSeverity.INFO, "Entschlüsselung mit AES-GCM erfolgreich. Prüfsummer wird verglichen");
    		// Runs before the bytes are parsed, so content that fails the hash check is never
    		// turned into the returned message. A mismatch jumps to
    		// createIntegrationFailureMessage.
    		service.validateAttachmentIntegrity(decrypt, sha);
    	
    		// The Session is created with empty properties and is used only to parse the decrypted
    		// bytes into a MimeMessage.
    		MimeMessage mimeMessage = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(decrypt));
        
    		LOG.debug("return decrypted KAS-Content");		    					
			LogTool.logOperation(LogTool.LogSeverity.INFO, "KAS Mail erfolgreich entschlüsselt und validiert");
    	
			if (configurationService.isDebugmode()) {
                devTools.saveKimDecryptedMessage(mimeMessage);
            }
    		
    		// On success the returned model is built from the decrypted mail, not from the input.
    		return MimeUtils.toMessageModel(mimeMessage);
    		
		} catch (AttachmentEncryptException e) {
			LOG.error(msgBundle.errorKimKasAttachmentDecryptionTitle(), e);			
			LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim entschlüsseln der KAS-Daten: {}", e.getMessage());		
			LogTool.logOperation(LogTool.LogSeverity.ERROR, msgBundle.errorKimKasAttachmentDecryptionTitle());		
			String innerSubject = parameters.getParameter("innerMessageSubject", String.class);

	        // The failure is reported as a returned DSN message rather than a thrown exception, so
	        // the caller receives a normal message result.
	        final MimeMessage dsnMessage = errorMailService.createReceivingDsnMessage(origMsg,
	                msgBundle.errorKimKasAttachmentDecryptionTitle(),
	                msgBundle.errorKimKasAttachmentDecryptionMessage(),
	                KimMailErrorCode.CODE_4007);
	        return this.toMessage(dsnMessage);			
		} catch (AttachmentIntegrityException e) {
			return createIntegrationFailureMessage(input, parameters, e);
		} catch (Exception e) {
			LOG.error("Ein unbekannter Fehler aufgetreten", e);	   			   			
			LogTool.logOperation(LogTool.LogSeverity.ERROR, "Ein unbekannter Fehler aufgetreten: {}", e.getMessage());		
			throw new BaseMailHandler.MailProcessorException(e);	
		}finally {
            // The finally block runs on every path, whether process returns a message or throws,
            // so a garbage collection is requested after each call. The JVM may ignore the
            // request.
            LOG.debug("Calling Garbage Collector");
            System.gc();
        }
    }
    
    @Override
    public boolean isAcceptable(Message input, MessageProcessorParameter parameters) {
        // Any exception while reading the header yields false, so the processor is skipped instead
        // of failing.
        try {
            return contentDispositionHeaderExists(input);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Builds the 4012 DSN for a hash mismatch. The body text and the attachments both follow the
     * same two flags, so the body lists exactly what is attached. Any failure while building it is
     * rethrown as MailProcessorException.
     */
    private Message createIntegrationFailureMessage(Message input,
    												MessageProcessorParameter parameters,
    												AttachmentIntegrityException e) {
			try {
				LOG.error(msgBundle.errorKimKasAttachmentValidationTitle(), e);
				LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler bei der Integritätsprüfung der KAS-Daten: {}", e.getMessage());		
				LogTool.logOperation(LogTool.LogSeverity.ERROR, msgBundle.integrityCheckSubject());			
				
				// Read the refId
        	   	String refId = parameters.getParameter("refId", String.class);
        	   	// A null or blank refId is replaced with a generated one, so the attachment names
        	   	// and the body text always have a reference.
        	   	if (refId == null || refId.isBlank()) {
        	   		refId = MimeUtils.generateIntegrityCheckRefId();
        	   	}

        	   	byte[] reportXml = parameters.getParameter("verificationReport", byte[].class);

        	   	// The report counts as present only when it is non-null and non-empty, so an empty
        	   	// array adds neither the attachment nor its line in the body.
        	   	boolean hasVerificationReport = reportXml != null && reportXml.length > 0;
        	   	boolean attachOriginalMail = configurationService.isSendMailInCaseOfSignatureError();

        	   	// Generate DSN
        	   	MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);
        	   	final MimeMessage dsnMessage = errorMailService.createReceivingDsnMessage(origMsg,
        	   			msgBundle.integrityCheckSubject(), buildXKimAuthIntegrityCheckBody(refId, hasVerificationReport, attachOriginalMail), KimMailErrorCode.CODE_4012);
					
        	   	Message messageToReturn = new Message(dsnMessage);
			
        	   	// DSN-Attachments: Prüfbericht und entschlüsselte Originalmail
        	   	if (hasVerificationReport) {
        	   		messageToReturn.addAttachment(MimeUtils.createVerificationReportAttachmentPart(reportXml, refId));
        	   	}
        	   	if (attachOriginalMail) {
        	   		// The decrypted bytes that failed the hash check are taken from the exception
        	   		// and parsed again, so they can be attached as the inner mail.
        	   		Message decrypted = new Message(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(e.getDecrypt())));
        	   		messageToReturn.addAttachment(MimeUtils.createInnerMailAttachmentPart(decrypted, refId));
        	   	}
					return messageToReturn;		
			} catch (Exception exception) {
				LOG.error("Fehler beim Erstellen der Integritätsfehlernachricht", exception);
				LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Erstellen der Integritätsfehlernachricht: {}", exception.getMessage());

				throw new BaseMailHandler.MailProcessorException(exception);
			}
    }
    
    /**
     * Called from inside the decryption-error catch block, so its RuntimeException is not caught
     * by the later catch clauses of process and leaves the method unwrapped.
     */
    private Message toMessage(MimeMessage mimeMessage) {
        try {
            return new Message(mimeMessage);
        } catch (MessagingException | IOException e) {
            LOG.error("Error while converting MimeMessage to Message", e);
            throw new RuntimeException(e);
        }
    }

    private boolean contentDispositionHeaderExists(Message mail) throws MessagingException, IOException {
    	
    	return headerEquals(mail, MailHeader.CONTENT_DISPOSITION_HEADER, "x-kas");
    }
    
    /**
     * A missing header is compared as "", so it never matches. The comparison ignores case, so
     * "X-KAS" also matches.
     */
    private boolean headerEquals(final Message mail, final MailHeader header, String equalsString) throws MessagingException {
    	return StringUtils.equalsIgnoreCase(Optional.ofNullable(mail.getHeader(header.toString())).orElse(""), equalsString);
    }
    
    /**
     * Lines are joined with "\n". Example with only a report: intro, "- " plus the hash-failure
     * text, a blank line, the attachments header, the report line, the disclaimer, a blank line,
     * then the footer. With neither flag set, the header and disclaimer block is left out
     * entirely.
     */
    private String buildXKimAuthIntegrityCheckBody(String refId, boolean hasVerificationReport, boolean hasOriginalMail) {
		StringBuilder body = new StringBuilder(msgBundle.errorKimMailIntegrityCheckIntro());

		body.append("\n- ").append(msgBundle.errorKimMailIntegrityCheckAttachmentsHashFails());

		if (hasVerificationReport || hasOriginalMail) {
			body.append("\n\n").append(msgBundle.errorKimMailIntegrityCheckAttachmentsHeader());
			if (hasVerificationReport) {
				body.append("\n").append(msgBundle.errorKimMailIntegrityCheckAttachmentsReport(refId));
			}
			if (hasOriginalMail) {
				body.append("\n").append(msgBundle.errorKimMailIntegrityCheckAttachmentsMail(refId));
			}
			body.append("\n").append(msgBundle.errorKimMailIntegrityCheckAttachmentsDisclaimer(refId));
		}

		    body.append("\n\n").append(msgBundle.errorKimMailIntegrityCheckFooter());

		return body.toString();
    }


}
