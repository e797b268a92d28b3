/*
 * Base for PRE-stage receive handlers. Order within the stage comes from the ProcessorPriority
 * annotation, and is -10 when none is found.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.mail.model.MailProcessorType;

/**
 * Pre Processor
 *
 * @param <T> Message object
 */
public abstract class ReceiveMessagePreProcessor<T> extends BaseMailProcessor<T> {
    @Override
    public MailProcessorType getType() {
        return MailProcessorType.PRE;
    }
}
