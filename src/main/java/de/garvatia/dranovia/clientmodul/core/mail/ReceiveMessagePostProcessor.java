/*
 * Base for POST-stage receive handlers: startProcess records a timestamp parameter for the
 * subclass, then calls its process.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.mail.model.MailProcessorType;

/**
 * Post Processor
 *
 * @param <T> Message object
 */
public abstract class ReceiveMessagePostProcessor<T> extends BaseMailProcessor<T> {
    @Override
    public MailProcessorType getType() {
        return MailProcessorType.POST;
    }
}
