package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.mail.model.MailProcessorType;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;

/**
 * Interface for all email handlers
 *
 * @param <T> Message object. based on mime message
 */
public interface BaseMailHandler<T> extends Comparable<BaseMailHandler<T>> {

    /**
     * Call the implementation to start processing message.
     * The message object will be processed step by step by message pipeline.
     * The message process could be terminated by {@link MailProcessorException}
     *
     * @param message input message
     * @param parameter processor parameters
     * @return processed message
     * @throws MailProcessorException to stop the process in this step
     */
    T process(T message, MessageProcessorParameter parameter) throws MailProcessorException;

    /**
     * Check if the input of this processor is acceptable
     *
     * @param message input message
     * @param parameter processor parameters
     * @return true, if acceptable
     */
    boolean isAcceptable(T message, MessageProcessorParameter parameter);

    /**
     * If a message could be processed by different handler, it is necessary to put them in right order.
     * The lower the priority is higher (start with {@link Integer#MIN_VALUE} has the highest priority.
     *
     * @return priority
     */
    Integer getPriority();

    /**
     * An email handler should be either pre or post or common processor
     *
     * @return PRE, MAIN or POST
     */
    MailProcessorType getType();

    /**
     * Which Processor should be executed first
     *
     * @param o the object to be compared.
     * @return negative integer, zero, or a positive integer as this object is less than,
     * equal to, or greater than the specified object.
     */
    @Override
    default int compareTo(BaseMailHandler<T> o) {
        // Ascending order, so Integer.MIN_VALUE runs first. A null priority throws
        // NullPointerException here. Equal priorities compare as 0, so a TreeSet would keep only
        // one of them.
        return this.getPriority().compareTo(o.getPriority());
    }

    /**
     * The mail processor exception that break the processing
     */
    class MailProcessorException extends RuntimeException {
        /**
         * Unchecked wrapper. Throwing it from process() stops the pipeline at that step.
         */
        public MailProcessorException(Throwable cause) {
            super(cause);
        }
    }
}
