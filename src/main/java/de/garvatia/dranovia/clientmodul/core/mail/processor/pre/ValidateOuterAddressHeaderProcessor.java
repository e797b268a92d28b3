/*
 * Runs as a receive pre-processor that checks the address headers of the outer mail before it is
 * handled further. process delegates to processInternal and wraps any exception in a
 * MailProcessorException. On success processInternal returns the message unchanged; on failure it
 * replaces the message with a delivery-status error mail built by HeaderValidationUtils.
 * isAcceptable limits the processor to runs whose parameters carry the original message that the
 * error mail refers to.
 */
package de.garvatia.dranovia.clientmodul.core.mail.processor.pre;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.mail.BaseMailHandler;
import de.garvatia.dranovia.clientmodul.core.mail.MailMessageBundle;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePreProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.dsn.ErrorMailService;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;
import de.garvatia.dranovia.clientmodul.core.mail.util.HeaderValidationUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
@ProcessorPriority(priority = 1)
public class ValidateOuterAddressHeaderProcessor extends ReceiveMessagePreProcessor<Message> {
    private static final Logger LOG = LoggerFactory.getLogger(ValidateOuterAddressHeaderProcessor.class);

    @Inject
    private CoreConfigurationService configurationService;
	@Inject
	private MailMessageBundle msgBundle;
    @Inject
    private ErrorMailService errorMailService;

	@Override
	public Message process(Message input, MessageProcessorParameter parameters) throws BaseMailHandler.MailProcessorException {
		try {
			return processInternal(input, parameters);
		} catch (Exception e) {
			throw new BaseMailHandler.MailProcessorException(e);
		}
	}

	private Message processInternal(Message input, MessageProcessorParameter parameters) throws Exception {
		// The untouched original is kept for the error mail, while the validation below works on
		// the MimeMessage built from input.
		MimeMessage origMsg = parameters.getParameter("originalMsg", MimeMessage.class);
		MimeMessage mimeMessage = input.toMimeMessage();

		try {
			HeaderValidationUtils.validate(mimeMessage, configurationService, msgBundle);
			// When validation passes, the input is handed on as it came in.
			return input;
		} catch (HeaderValidationUtils.HeaderValidationException e) {
			LogTool.logOperation(LogTool.LogSeverity.ERROR, "Adress-Header-Validierung der äußeren Mail fehlgeschlagen");
			LOG.warn("Adress-Header-Validierung der äußeren Mail fehlgeschlagen");

			// The reference ID must exist before the error mail is built, because it appears in
			// both its body and a header. This call also records the failed check in the shared
			// parameters for later processors.
			String refId = HeaderValidationUtils.applyFromHeaderFailure(parameters);

			return HeaderValidationUtils.buildFromHeaderErrorMessage(e.getMessage(), refId, origMsg, errorMailService, msgBundle);
		}
	}

    @Override
    public boolean isAcceptable(Message message, MessageProcessorParameter parameters)
    {
        return parameters.hasParameter("originalMsg");
    }
}
