/*
 * Releases per-connection resources when an SMTP client disconnects. It disposes the password in
 * the session's login context, stops the session's NOOP sender and interrupts its thread. It then
 * closes the upstream mail-server connection if its socket is still open, and finally stops the
 * MDC tracing that SmtpConnectHandler started. The NOOP sender is looked up only when a login
 * context exists.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

import de.garvatia.dranovia.clientmodul.core.mail.LoginContext;
import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.proxy.util.NoopSenderSessionValue;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.config.MdcUtils;

import java.io.IOException;

import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.handler.DisconnectHandler;

/**
 * Disconnect-Handler für SMTP-Sessions.
 */
public class SmtpDisconnectHandler implements DisconnectHandler {

    @Override
    public void onDisconnect(ProtocolSession protocolSession) {

        final FdMailServerConnection connection =
            MailSessionUtil.getFdMailServerConnectionFromSession(protocolSession);
        LoginContext loginContext = MailSessionUtil.getLoginContextFromSession(protocolSession);
        if (loginContext != null) {
            loginContext.disposePassword();
            NoopSenderSessionValue noop = MailSessionUtil.getNoopSenderFromSession(protocolSession);
            if (noop != null) {
                try {
                    // The sender is stopped before its thread is interrupted. An exception from
                    // either step is caught and logged at INFO, so cleanup still goes on to the
                    // connection close.
                    noop.getNoopSender().stop();
                    noop.getThread().interrupt();
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "NOOP Sender gestoppt");
                } catch (Exception e) {
                    LogTool.logOperation(LogTool.LogSeverity.INFO, "NOOP Sender gestoppt");
                }
            }
        }

        // A null or already closed socket skips close, so a connection that RsetHandler closed
        // after a failed reset is not closed again.
        if (connection != null && connection.getSocket()!=null && !connection.getSocket().isClosed()) {
            try {
                    connection.close();
            } catch (IOException e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "SMTP-Fachdienstverbindung konnte nicht geschlossen werden: {}", e.getMessage());
            }
        }

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Proxy SMTP-Verbindung geschlossen");
        MdcUtils.stopTracing();
    }
}
