/*
 * Answers a new SMTP connection with a 220 greeting and starts MDC tracing, which
 * SmtpDisconnectHandler stops when the connection ends.
 */
package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.config.MdcUtils;

import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.core.WelcomeMessageHandler;

/**
 * A Connect Handler Implementation for SMTP.
 */
public class SmtpConnectHandler extends WelcomeMessageHandler {

    private static final String SERVICE_TYPE = "SMTP";

    @Override
    public Response onConnect(SMTPSession session) {
        MdcUtils.startTracing();
        return computeGreetings(session, session.getConfiguration().getGreeting());
    }

    /**
     * A configured greeting is sent as it is. Otherwise the text is built from the configuration:
     * hello name "mx" and software name "Proxy" give "mx SMTP Server (Proxy) ready" with code 220,
     * and a subclass can change the middle word through getServiceType.
     */
    private SMTPResponse computeGreetings(SMTPSession session, String smtpGreeting) {
        LogTool.logOperation(LogTool.LogSeverity.INFO, "Proxy SMTP-Verbindung hergestellt");
        return
                smtpGreeting == null ?
                        // @formatter:off
                        new SMTPResponse(
                                "220",
						new StringBuilder(256).append(session.getConfiguration().getHelloName())
								.append(' ').append(getServiceType()).append(" Server (")
								.append(session.getConfiguration().getSoftwareName()).append(") ready"))
                        // @formatter:on
                        : new SMTPResponse("220", smtpGreeting);
    }

    /**
     * Return the service type to display in the server greeting. This
     * implementation just returns "SMTP".
     *
     * @return "SMTP"
     */
    protected String getServiceType() {
        return SERVICE_TYPE;
    }
}
