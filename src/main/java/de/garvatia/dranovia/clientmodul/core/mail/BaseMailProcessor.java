package de.garvatia.dranovia.clientmodul.core.mail;

import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.model.ProcessorPriority;

import java.time.LocalDateTime;

/**
 * Abstract class for all email handler
 *
 * @param <T> Message object. based on mime message
 */
public abstract class BaseMailProcessor<T> implements BaseMailHandler<T> {

    /**
     * Get the priority of this processor When it not set, set it to -10
     *
     * @return priority
     */
    @Override
    public Integer getPriority() {
        // Walks up the superclasses, so the nearest @ProcessorPriority wins. For example, an
        // unannotated subclass of a class annotated with priority 5 gets 5.
        for (Class<?> clazz = getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            ProcessorPriority annotation = clazz.getAnnotation(ProcessorPriority.class);
            if (annotation != null) {
                return annotation.priority();
            }
        }
        // No annotation anywhere in the hierarchy gives -10.
        return -10;
    }

    /**
     * Start processing, print the log before it starts.
     *
     * @param message    input message
     * @param parameters processor parameters to be passed between the steps in the processor chain
     * @return processed message
     */
    public T startProcess(T message, MessageProcessorParameter parameters) {
        // The log entry is written before process(), so it is present even if processing throws.
        writeLog(parameters);
        return process(message, parameters);
    }

    protected void writeLog(MessageProcessorParameter parameters) {
        if (parameters.getParameterMap() != null) {
            // One key per class, e.g. "process_log_FooProcessor"; a second run of the same class
            // overwrites the timestamp.
            parameters.setParameter(String.format("process_log_%s", this.getClass().getSimpleName()), LocalDateTime.now());
        }
    }
}
