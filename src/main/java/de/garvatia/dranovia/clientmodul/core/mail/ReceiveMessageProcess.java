/*
 * Turns a message received from the mail server into the processed form that is handed on, or into
 * an error report. Only messages that carry a non-empty X-KOM-LE-Version header go through: they
 * are converted to the Message model, run through the receive pipeline, and turned back into a
 * MimeMessage. Any exception inside that step yields a DSN error message with code X1000 instead.
 * Every other message is returned unchanged. In debug mode, both the incoming message and the
 * pipeline result are stored through the developer tools.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsReceiveMessageServiceI;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimMailErrorCode;
import de.garvatia.dranovia.clientmodul.core.mail.pipeline.ReceiveMessagePipeline;
import de.garvatia.dranovia.clientmodul.core.mail.util.MimeUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verarbeitet eine empfangene KIM/KOV Nachricht über die Empfangs-Pipeline.
 */
@ApplicationScoped
public class ReceiveMessageProcess {
	private static final Logger LOG = LoggerFactory.getLogger(ReceiveMessageProcess.class);

	@Inject
	protected KonnektorService konnektor;

	@Inject
	protected ReceiveMessagePipeline receivePipe;
	
	@Inject
	private MailMessageBundle msgBundle;

	@Inject
	private ErrorMailService errorMailService;

	@Inject
	private DeveloperToolsReceiveMessageServiceI devTools;

    @Inject
    private CoreConfigurationService configurationService;
	
	/**
	 * Returns one of three things: the pipeline result, a DSN built by errorMailService, or the
	 * untouched input. Exceptions from logging or from the debug save happen before the try block,
	 * so they reach the caller rather than becoming a DSN.
	 */
	public MimeMessage process(LoginContext ctx,  MimeMessage message, String sender) throws MessagingException {
		LogTool.logOperation(LogTool.LogSeverity.INFO, "Empfange Nachricht {}", message.getMessageID());
		// The raw message is saved before any check, so debug mode records it even when it is
		// later rejected or fails.
		if(configurationService.isDebugmode()) {
			devTools.saveMailserverMessage(message);
		}

		try {
			// check if is a KOM-LE message
			if (Objects.nonNull(message.getHeader(SMimeKimMessage.HEADER_KIM_VERSION)) && message.getHeader(SMimeKimMessage.HEADER_KIM_VERSION).length > 0) {
				// convert and run the receive pipeline
				Message msgModel = MimeUtils.toMessageModel(message);
				// A null model is not treated as an error: control leaves the if blocks and falls
				// through to the "Not a valid" branch, which returns the original message.
				if(msgModel != null) {
					// The pipeline steps read these values by the string keys "originalMsg",
					// "sender" and "ctx", so renaming a key here breaks any step that looks it up.
					MessageProcessorParameter params = new MessageProcessorParameter();
					params.setParameter("originalMsg", message);
					params.setParameter("sender", sender);
					params.setParameter("ctx", ctx);
					MimeMessage processed =  receivePipe.execute(msgModel, params).toMimeMessage();
					if(configurationService.isDebugmode()) {
						devTools.saveResultMessage(processed);
					}
					return processed;
				}
			}
		} catch (Exception e) {
			// This catches every Exception, not just MessagingException, so a failure anywhere in
			// conversion or in a pipeline step becomes a DSN for the sender instead of an
			// exception thrown to the caller.
			LOG.error("Message format invalid", e);
			return errorMailService.createReceivingDsnMessage(message,
					msgBundle.kimReceiveUnexpectedErrorTitle(), msgBundle.kimReceiveUnexpectedErrorMessage(e.getMessage()),
					KimMailErrorCode.CODE_X1000);
		}

		// Reached when the version header is missing or empty, or when conversion gave a null
		// model.
		LOG.info("Not a valid KOM-LE S/MIME message");
		return message;
	}

}
