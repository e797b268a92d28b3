/*
 * Parses the JSON in the mail's single text/plain part into KasData for mails with
 * Content-Disposition "x-kas". It transforms the KAS link and stores the link, key, hash and size
 * as parameters for later processors. More than one text/plain part returns a 4006 DSN instead,
 * and no such part fails with an exception. A link-transformation error returns a 4007 DSN. On
 * success the input itself is returned unchanged, and the extracted values travel only through the
 * parameters.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.post;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsConfiguration;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsReceiveMessageServiceI;
import de.garvatia.dranovia.clientmodul.core.dns.ServiceDiscovery;
import de.garvatia.dranovia.clientmodul.core.exception.InvalidMessageException;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.KasData;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.MailHeader;
import de.garvatia.dranovia.clientmodul.core.mail.processor.kas.KasLinkTransformer;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimePart;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Message} processor for extracting the KAS structure from a KIM message if there is exactly one text/plain
 * part in the mail. If the content is ambiguous, it sends a DSN Mail to the sender. Only executed if the KAS-header is present.
 *
 */
@ApplicationScoped
@ProcessorPriority(priority = 10)
public class ExtractKasStructureProcessor extends ReceiveMessagePostProcessor<Message> {

    private static final Logger LOG = LoggerFactory.getLogger(ExtractKasStructureProcessor.class);
    
    @Inject
    private MailMessageBundle msgBundle;
    
    @Inject
    private CoreConfigurationService configurationService;
    
    @Inject
    private ServiceDiscovery serviceDiscovery;
    
    @Inject
    private DeveloperToolsReceiveMessageServiceI devTools;
    
    /**
     * Only its QA-logging switch is read, and it decides whether the full JSON content is written
     * to the debug log.
     */
    @Inject
    private DeveloperToolsConfiguration devToolsConfig;
    
    /**
     * Rewrites the link from the JSON using the sender address and the Konnektor id.
     */
    @Inject
    private KasLinkTransformer kasLinkTransformer;

    @Inject
    private ErrorMailService errorMailService;
    
    @Override
    public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
        try {
        	
        	// Read the kas structure content
            final List<MimePart> parts = MimeUtils.getContent(input.toMimeMessage(), "text/plain");
            LogTool.logOperation(LogTool.LogSeverity.INFO, "KAS Struktur wird aus der Mail extrahiert");
            // Supplies the username for the DSN text and the Konnektor id for the link
            // transformation.
            LoginContext ctx = parameters.getParameter("ctx", LoginContext.class);
            //Check the content size
            if (parts.size() > 1) {
            	
            	// The plain content of the input is replaced before the DSN is built from
            	// input.toMimeMessage(), so the DSN source carries the replacement text.
            	input.setPlainContent(msgBundle.errorKimKasDataCheckMessage());
            	
				if (LOG.isDebugEnabled()) {
					LOG.debug("Extract KAS attachment structure: Ambiguous kas attachment data: found {} parts", parts.size());
				}
				LogTool.logOperation(LogTool.LogSeverity.INFO, "Die KAS Attachment-Struktur konnte nicht extrahiert werden");

				return new Message(errorMailService
                    .createReceivingDsnMessage(input.toMimeMessage(),
                        msgBundle.errorKimKasAttachmentReadTitle(),
                        msgBundle.errorKimKasAttachmentReadMessage(ctx.getUsername()),
                        KimMailErrorCode.CODE_4006));
            } else if (parts.isEmpty()) {
            	LOG.error("Message contains no text/plain parts");
            	// Thrown inside the try, so the outer catch turns it into a MailProcessorException
            	// and no DSN is sent.
            	throw new InvalidMessageException("Message contains no text/plain parts"); 
            }
            
            // Exactly one part remains at this point, and its content is cast to String.
            final String content = (String) parts.get(0).getContent();
            final ObjectMapper mapper = new ObjectMapper();
            // Malformed JSON, or a mismatch with KasData under the default ObjectMapper settings,
            // throws and is wrapped by the outer catch.
            final KasData kasData = mapper.readValue(content, KasData.class);
            
            //QA LOG
            if(devToolsConfig.isQaLoggingEnabled()) {
	            LOG.debug("POP3 - KAS Struktur der empfangenen Mail: {}", content);
            }
            //DeveloperTool
            if (configurationService.isDebugmode()) {
                devTools.saveKasJson(input.toMimeMessage(), content);
            }

            //Transformation of KAS link
            String transformedLink;
            try {
                String sender = MimeUtils.extractFrom(input.toMimeMessage());
                transformedLink = kasLinkTransformer.transformKasLink(kasData.getLink(), sender, ctx.getKonnektorContext().getKonnektorId());
            } catch (InvalidMessageException e) {
                LOG.error("Fehler bei der Transformation des KAS Links: {}", e.getMessage(), e);
                return new Message(errorMailService.createReceivingDsnMessage(input.toMimeMessage(),
                        msgBundle.errorKimKasAttachmentDecryptionTitle(),
                        msgBundle.errorKimKasAttachmentDecryptionMessage(),
                        KimMailErrorCode.CODE_4007));
            }

            // "attachmentUrl" is read by ReadAttachmentProcessor, while "encKey" and "sha256" are
            // read by DecryptAttachmentProcessor.
            parameters.setParameter("attachmentUrl", transformedLink);
            parameters.setParameter("encKey", kasData.getK());
            parameters.setParameter("sha256", kasData.getHash());
            parameters.setParameter("attachmentSize", kasData.getSize());
            // The header is optional. A non-numeric value makes Long.valueOf throw
            // NumberFormatException, which ends as MailProcessorException.
            if (input.hasHeader("X-KIM-KAS-EncSize")) {
                parameters.setParameter("attachmentEncSize", Long.valueOf(input.getHeader("X-KIM-KAS-EncSize")));
            }
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Die KAS Attachment-Struktur wurde erfolgreich extrahiert");
            return input;
        } catch (Exception e) {
            throw new BaseMailHandler.MailProcessorException(e);
        }
    }

    @Override
    public boolean isAcceptable(Message input, MessageProcessorParameter parameters) {
        // Any exception while reading the header yields false, so the processor is skipped.
        try {
            return contentDispositionHeaderExists(input);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean contentDispositionHeaderExists(Message mail) throws MessagingException, IOException {
    	
    	return headerEquals(mail, MailHeader.CONTENT_DISPOSITION_HEADER, "x-kas");
    }
    
    /**
     * A missing header is compared as "" and never matches. The comparison ignores case.
     */
    private boolean headerEquals(final Message mail, final MailHeader header, String equalsString) throws MessagingException {
    	return StringUtils.equalsIgnoreCase(Optional.ofNullable(mail.getHeader(header.toString())).orElse(""), equalsString);
    }

}
