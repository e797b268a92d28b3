/*
 * Turns an error response body into a readable message by parsing it as JSON with Jackson and
 * taking its "message" field, returning the text unchanged when parsing fails.
 */
package de.garvatia.dranovia.clientmodul.web.api.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Getter;
import lombok.Setter;

public class AccountManagerErrorParseUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Without this, any extra field in the body would make parsing throw, and the raw text
        // would be returned instead of the message.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private AccountManagerErrorParseUtil() {
    }

    public static String maybeExtractErrorMessage(String errorText) {
        try {
            ErrorMsg msg = MAPPER.readValue(errorText, ErrorMsg.class);
            // A JSON object that has no "message" field parses fine, so null is returned here, not
            // the raw text.
            return msg.getMessage();
        } catch (Exception e) {
            // Not a parseable error object: fall back to the raw text
            return errorText;
        }
    }

    @Getter
    @Setter
    private static class ErrorMsg {
        private String message;
    }
}
