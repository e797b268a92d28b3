package de.garvatia.dranovia.clientmodul.core.util;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageIdUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MessageIdUtils.class);

    private MessageIdUtils(){}

    /**
     * Generiert eine Dummy-Message-ID basierend auf einer Emailadresse.
     *
     * @param emailAddress Emailadresse
     * @return Dummy-Message-ID bestehend aus "dummy" + Epoch-Millisekunden + "@" + Domain der Emailadresse
     */
    public static String generateMessageIdFromEmail(String emailAddress) {
        // Wenn keine Emailadresse gefunden wurde, wird eine leere Message-ID ("<>") zurückgeliefert
        if (StringUtils.isEmpty(emailAddress)){
            LOG.debug("Keine Emailadresse geliefert. Nutze leere Message-ID '<>'");
            // Null and empty input both give "<>".
            return "<>";
        }

        StringBuilder messageId = new StringBuilder();
        messageId.append("<dummy");
        messageId.append(Instant.now().toEpochMilli());
        messageId.append("@");
        // The domain comes from after the last "@". Without any "@" this is empty, giving
        // "<dummy{millis}@>". Two calls in the same millisecond for the same domain give the same
        // ID.
        messageId.append(StringUtils.substringAfterLast(emailAddress, "@"));
        messageId.append(">");
        LOG.debug("Es wurde eine Dummy-Message-ID generiert: {}", messageId.toString());
        return messageId.toString();
    }

}
