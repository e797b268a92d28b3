/*
 * Holds the outcome of sending a message: the resulting message, any DSN messages produced, and an
 * integer status. Results are built through SendMessageResultBuilder, which collects DSNs one at a
 * time and uses status 250 unless status() is called.
 */
package de.garvatia.dranovia.clientmodul.core.mail;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Ergebnis des Versendens einer Nachricht.
 */
public class SendMessageResult {

    private MimeMessage message;
    private List<MimeMessage> dsnMessages;
    private int status = 250;

    public SendMessageResult(MimeMessage message, List<MimeMessage> dsnMessages, int status) {
        super();
        this.message = message;
        this.dsnMessages = dsnMessages;
        this.status = status;
    }

    public MimeMessage getMessage() {
        return message;
    }

    public List<MimeMessage> getDsnMessages() {
        return dsnMessages;
    }

    public int getStatus() {
        return status;
    }

    public static SendMessageResultBuilder builder() {
        return new SendMessageResultBuilder();
    }

    public static class SendMessageResultBuilder {

        private MimeMessage message;
        /**
         * build passes this same list to the result, so a DSN added after build also shows up in
         * results built earlier.
         */
        private List<MimeMessage> dsnMessages = new ArrayList<>();
        /**
         * Stays 250 when status() is never called.
         */
        private int status = 250;

        public SendMessageResultBuilder message(MimeMessage mimeMessage) {
            this.message = mimeMessage;
            return this;
        }

        public SendMessageResultBuilder addDsn(MimeMessage mimeMessage) {
            this.dsnMessages.add(mimeMessage);
            return this;
        }

        public SendMessageResultBuilder status(int statusCode) {
            this.status = statusCode;
            return this;
        }

        public SendMessageResult build() {
            return new SendMessageResult(this.message, this.dsnMessages, this.status);
        }
    }
}
