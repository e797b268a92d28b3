/*
 * Runs a message through three stages in a fixed order: every injected pre-processor, then the
 * single main processor, then every injected post-processor. Each stage receives the message
 * returned by the stage before it. A processor whose isAcceptable check fails passes the current
 * message on unchanged. Subclasses choose the processor types through the three type parameters.
 */
package de.garvatia.dranovia.clientmodul.core.mail.pipeline;

import de.garvatia.dranovia.clientmodul.core.mail.BaseMailProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.MessagePipeline;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;

import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMessagePipeline<P extends BaseMailProcessor<Message>, PRE extends BaseMailProcessor<Message>, POST extends BaseMailProcessor<Message>>
  implements MessagePipeline<Message> {

  private static final Logger LOG = LoggerFactory.getLogger(BaseMessagePipeline.class);

  @Inject
  private Instance<P> actualProcessor;

  @Inject
  @Any
  private Instance<POST> postProcessors;

  @Inject
  @Any
  private Instance<PRE> preProcessors;

  @Override
  public Message execute(Message message, MessageProcessorParameter parameter) {
    // The lambdas below can only capture effectively final variables, so this holder carries the
    // current message from one processor to the next.
    final AtomicReference<Message> processed = new AtomicReference<>(message);

    LOG.debug("Running PreProcessors...");
    // sorted() uses natural ordering, so every processor must be Comparable or the stream throws
    // ClassCastException; with no pre-processors the stage is skipped.
    StreamSupport.stream(preProcessors.spliterator(), false)
      .sorted()
      .forEach(processor ->
        processed.set(processor.isAcceptable(processed.get(), parameter) ?
          processor.startProcess(processed.get(), parameter) : processed.get()));

    LOG.debug("Running the actual receiving process...");
    // The main processor runs exactly once, between the two processor lists.
    processed.set(actualProcessor.get().isAcceptable(processed.get(), parameter) ?
      actualProcessor.get().startProcess(processed.get(), parameter) : processed.get());

    LOG.debug("Running PostProcessors...");
    // Post-processors are sorted and chained the same way, starting from the main processor's
    // output.
    StreamSupport.stream(postProcessors.spliterator(), false)
      .sorted()
      .forEach(postProcessor -> {
        processed.set(postProcessor.isAcceptable(processed.get(), parameter)
          ? postProcessor.startProcess(processed.get(), parameter) : processed.get());
      });

    LOG.debug("Finished executing pipeline for received message");
    return processed.get();
  }
}
