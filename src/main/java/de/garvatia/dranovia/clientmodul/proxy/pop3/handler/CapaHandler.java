/*
 * Answers CAPA locally with a fixed capability list followed by the "." that ends a POP3
 * multi-line response, without contacting the backend mail server. An Exception becomes a bare
 * "-ERR"; any other Throwable reaches the second catch and is logged and rethrown.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.CapaCmdHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapaHandler extends CapaCmdHandler {

  private final static Logger LOG = LoggerFactory.getLogger(CapaHandler.class);

  /**
   * The list is the same for every session and state, so it advertises USER and SASL PLAIN even
   * after login.
   */
  private final List<String> CAPA_RETURN = Arrays.asList("", "TOP", "USER", "SASL PLAIN", "UIDL");

  public CapaHandler(MetricFactory metricFactory) {
    super(metricFactory);
  }

  @Override
  public Response onCommand(POP3Session session, Request request) {
	LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando CAPA");
    try {
    	
      POP3Response resp = new POP3Response(POP3Response.OK_RESPONSE);
      
      for (String capa : CAPA_RETURN) {
        resp.appendLine(capa);
      }
      // The "." line ends the multi-line reply, so the client stops reading here.
      resp.appendLine(".");
      return resp;
    } catch (Exception e) {
      LOG.error(ExceptionUtils.getStackTrace(e));
      return new POP3Response(POP3Response.ERR_RESPONSE);
    } catch (Throwable ex) {
    	LogTool.logOperation(LogTool.LogSeverity.ERROR, "CAPA Kommando fehlgeschlagen");
    	LOG.error(ExceptionUtils.getStackTrace(ex));
        throw ex;
    }
  }
}
