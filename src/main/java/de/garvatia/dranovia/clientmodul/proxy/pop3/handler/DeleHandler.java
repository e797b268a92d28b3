/*
 * Passes DELE on to the backend POP3 server through the connection that AuthHandler stored in the
 * session, and reads one reply line. A "-ERR" reply turns into a bare "-ERR" for the client;
 * otherwise the backend's message is returned with "+OK". An IOException during the exchange gives
 * "-ERR", and any other Throwable is logged and rethrown.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.pop3.POP3Response;
import org.apache.james.protocols.pop3.POP3Session;
import org.apache.james.protocols.pop3.core.DeleCmdHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleHandler  extends DeleCmdHandler {

  private final static Logger LOG = LoggerFactory.getLogger(DeleHandler.class);

  private final String PROTOCOL = "POP3";
  private final String SEPARATOR = " ";

  public DeleHandler(MetricFactory metricFactory) {
    super(metricFactory);
  }

  @Override
  public Response onCommand(POP3Session session, Request request) {
	LogTool.logOperation(LogTool.LogSeverity.INFO, "Verarbeite POP3-Kommando DELE");
    FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);
    try {
      // The client's command and argument are rejoined with one space and sent unchanged, so
      // message numbers refer to the backend mailbox.
      fdMailServerConnection.getOutput().println(request.getCommand() + " " + request.getArgument());
      // Exactly one reply line is read; FdMailServerResponse splits it at SEPARATOR into status
      // code and message.
      FdMailServerResponse response = new FdMailServerResponse(
          fdMailServerConnection.getInput().readLine(), SEPARATOR);
      LOG.debug("Fachdienst pop3: {} {}", response.getRcCode(), response.getMessage());
      if (response.getRcCode().equals(POP3Response.ERR_RESPONSE)) {
        LOG.error("Pop3 dele failed: {} {}", response.getRcCode(), response.getMessage());
        LogTool.logOperation(LogTool.LogSeverity.ERROR, "Löschen der Mails fehlgeschlagen ({})", response.getMessage());
        return new POP3Response(POP3Response.ERR_RESPONSE);
      }
      // The backend's message text is returned to the client unchanged.
      return new POP3Response(POP3Response.OK_RESPONSE, response.getMessage());
    } catch (IOException e) {
      LOG.error(ExceptionUtils.getStackTrace(e));
      return new POP3Response(POP3Response.ERR_RESPONSE);
    } catch (Throwable ex) {
    	LogTool.logOperation(LogTool.LogSeverity.ERROR, "DELE Kommando fehlgeschlagen");
    	LOG.error(ExceptionUtils.getStackTrace(ex));
        throw ex;
    }
  }
}
