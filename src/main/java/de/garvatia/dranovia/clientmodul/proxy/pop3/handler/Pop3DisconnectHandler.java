/*
 * On client disconnect, closes the upstream mail server connection stored on the session if its
 * socket is still open, logs the closed proxy connection and ends tracing.
 */
package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import de.garvatia.dranovia.clientmodul.proxy.config.FdMailServerConnection;
import de.garvatia.dranovia.clientmodul.proxy.util.MailSessionUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.config.MdcUtils;

import java.io.IOException;

import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.handler.DisconnectHandler;

public class Pop3DisconnectHandler implements DisconnectHandler {

    @Override
    public void onDisconnect(ProtocolSession protocolSession) {
        final FdMailServerConnection connection = MailSessionUtil.getFdMailServerConnectionFromSession(protocolSession);
        // The session may hold no connection, for example after a failed USER step, and a socket
        // that is already closed is left alone.
        if (connection != null && !connection.getSocket().isClosed()) {
            try {
                connection.close();
            } catch (IOException e) {
                LogTool.logOperation(LogTool.LogSeverity.ERROR, "POP3-Fachdienstverbindung konnte nicht geschlossen werden: {}",
                        new Object[]{e.getMessage()});
            }
        }

        LogTool.logOperation(LogTool.LogSeverity.INFO, "Proxy POP3-Verbindung geschlossen");
        // Tracing is stopped on every disconnect, even when closing the connection failed or there
        // was none.
        MdcUtils.stopTracing();
    }
}
