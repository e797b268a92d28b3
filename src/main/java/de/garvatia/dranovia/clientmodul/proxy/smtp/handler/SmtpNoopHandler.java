/*
 * Relays NOOP to the upstream mail-server connection before answering the client. The upstream
 * reply line is read and only logged. When the relay succeeds, the client's answer comes from the
 * base NoopCmdHandler, whatever code upstream returned.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

import de.garvatia.dranovia.clientmodul.proxy.FdMailServerResponse;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;

import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.core.NoopCmdHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmtpNoopHandler extends NoopCmdHandler {

	private static final Logger LOG = LoggerFactory.getLogger(SmtpNoopHandler.class);
	private static final Response NO_CONNECTION = new SMTPResponse("421", "Fachdienstverbindung ist geschlossen").immutable();

	@Override
	public Response onCommand(SMTPSession session, Request request) {
		try {
			FdMailServerConnection fdMailServerConnection = MailSessionUtil.getFdMailServerConnectionFromSession(session);
			// Without an upstream connection in the session, the client gets 421 and nothing is
			// sent upstream.
			if (fdMailServerConnection == null) {
				LogTool.logOperation(LogTool.LogSeverity.ERROR, "Keine Fachdienstverbindung in dieser Session vorhanden");
				return NO_CONNECTION;
			}
			LogTool.logOperation(LogTool.LogSeverity.INFO, "Schicke NOOP Command an den Fachdienst");
			fdMailServerConnection.getOutput().println("noop");

			// Reading the reply keeps requests and responses paired on the upstream stream, even
			// though its code is not checked.
			FdMailServerResponse response = new FdMailServerResponse(fdMailServerConnection.getInput().readLine(), " ");
			LOG.debug("Fachdienst smtp: {} {}", response.getRcCode(), response.getMessage());

		} catch (IOException ex) {
			// An IOException becomes an unchecked RuntimeException, so no base response is
			// produced in that case.
			throw new RuntimeException(ex);
		}

		return super.onCommand(session, request);
	}

}
