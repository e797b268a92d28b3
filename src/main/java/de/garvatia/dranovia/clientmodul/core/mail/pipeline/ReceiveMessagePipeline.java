/*
 * Builds the pipeline for received messages by fixing the base pipeline's type parameters.
 * Decryption is the main step, with receive-specific pre- and post-processors around it.
 */
package de.garvatia.dranovia.clientmodul.core.mail.pipeline;

import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePostProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.ReceiveMessagePreProcessor;
import de.garvatia.dranovia.clientmodul.core.mail.model.Message;
import de.garvatia.dranovia.clientmodul.core.mail.model.MessageProcessorParameter;
import de.garvatia.dranovia.clientmodul.core.mail.processor.main.DecryptMessageProcessor;

import jakarta.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being application scoped, one instance is shared, so the execute logic must keep all per-message
 * state in local variables.
 */
@ApplicationScoped
public class ReceiveMessagePipeline
  extends BaseMessagePipeline<DecryptMessageProcessor, ReceiveMessagePreProcessor<Message>, ReceiveMessagePostProcessor<Message>> {

  private static final Logger LOG = LoggerFactory.getLogger(ReceiveMessagePipeline.class);


  /**
   * Adds a debug log entry, then delegates unchanged to the base pipeline, which performs all the
   * processing.
   */
  @Override
  public Message execute(Message message, MessageProcessorParameter parameter) {
    LOG.debug("Executing pipeline for received message");
    return super.execute(message, parameter);
  }
}
