package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;

/**
 * Email handler pipeline
 *
 * @param <T> Mail message type, e.g. {@link jakarta.mail.internet.MimeMessage}
 */
public interface MessagePipeline<T> {

    /**
     * Executes the pipeline
     *  @param message    to process
     * @param parameters to processing
     * @return processed message
     */
    T execute(T message, MessageProcessorParameter parameters);

}
