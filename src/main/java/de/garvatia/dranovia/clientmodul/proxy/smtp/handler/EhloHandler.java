package de.garvatia.dranovia.clientmodul.proxy.smtp.handler;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.protocols.api.ProtocolSession;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.Response;
import org.apache.james.protocols.smtp.SMTPResponse;
import org.apache.james.protocols.smtp.SMTPSession;
import org.apache.james.protocols.smtp.core.esmtp.EhloCmdHandler;

public class EhloHandler extends EhloCmdHandler {

    /**
     * Advertised unchanged to every client, whatever hostname it gives.
     */
    private final List<String> FEATURES = Arrays.asList(
            "SIZE 734000000",
            "AUTH LOGIN PLAIN",
            "8BITMIME",
            "ENHANCEDSTATUSCODES",
            "DSN");
    private final SMTPResponse RESPONSE_SYNTAX_ERROR;

    public EhloHandler(MetricFactory metricFactory) {
        super(metricFactory);
        RESPONSE_SYNTAX_ERROR = new SMTPResponse("501", "Syntax: EHLO hostname");
    }

    @Override
    public Response onCommand(SMTPSession session, Request request) {

        if (StringUtils.isBlank(request.getArgument())) {
            return RESPONSE_SYNTAX_ERROR;
        }

        SMTPResponse resp = new SMTPResponse("250", "OK");
        // Records EHLO mode for the whole connection; MailHandler looks for this attachment when
        // HELO/EHLO enforcement is on, and without it answers MAIL with 503.
        session.setAttachment(SMTPSession.CURRENT_HELO_MODE, "EHLO", ProtocolSession.State.Connection);
        processExtensions(resp);

        return resp;
    }

    private void processExtensions(SMTPResponse resp) {

        for (String feature : FEATURES) {
            resp.appendLine(feature);
        }
    }
}
