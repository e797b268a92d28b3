package de.garvatia.dranovia.clientmodul.proxy.pop3.handler;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.james.protocols.api.BaseRequest;
import org.apache.james.protocols.api.Request;
import org.apache.james.protocols.api.handler.CommandDispatcher;
import org.apache.james.protocols.pop3.POP3Session;

/**
 * Command dispatcher for POP3 that reads each command line as UTF-8 instead of the session
 * charset, so that USER and PASS arguments with umlauts reach the handlers unchanged.
 */
public class Utf8CommandDispatcher extends CommandDispatcher<POP3Session> {

    @Override
    protected Request parseRequest(POP3Session session, byte[] line) {
        String curCommandName;
        String curCommandArgument = null;
        String cmdString = new String(line, StandardCharsets.UTF_8).trim();
        // The first space separates command and argument. A space at index 0 is not a separator.
        int spaceIndex = cmdString.indexOf(" ");
        if (spaceIndex > 0) {
            curCommandName = cmdString.substring(0, spaceIndex);
            curCommandArgument = cmdString.substring(spaceIndex + 1);
        } else {
            curCommandName = cmdString;
        }
        curCommandName = curCommandName.toUpperCase(Locale.US);

        return new BaseRequest(curCommandName, curCommandArgument);
    }
}
