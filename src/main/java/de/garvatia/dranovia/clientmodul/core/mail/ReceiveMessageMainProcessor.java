/*
 * Base for MAIN-stage receive handlers: subclasses implement process and isAcceptable, and inherit
 * priority lookup and timestamp logging from BaseMailProcessor.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.mail.model.MailProcessorType;

/**
 * Main Processor
 *
 * @param <T> Message object
 */
public abstract class ReceiveMessageMainProcessor<T> extends BaseMailProcessor<T> {
    @Override
    public MailProcessorType getType() {
        return MailProcessorType.MAIN;
    }
}
