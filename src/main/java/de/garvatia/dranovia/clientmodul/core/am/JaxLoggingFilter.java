/*
 * Logs JAX-RS client requests and responses with credential values masked. Each nested filter
 * builds one text block with the URL, method, headers and, optionally, the body. Every header line
 * and the body pass through maskPasswords before the block is written at INFO. The response filter
 * reads the entity stream fully and then puts a copy back, so the client can still deserialize the
 * body after logging.
 */
package de.garvatia.dranovia.clientmodul.core.am;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state; it groups the two filters with the masking and formatting helpers they share.
 */
public class JaxLoggingFilter {

    /**
     * Replaces a value whatever its length, so the log does not reveal how long a secret was.
     */
    public static final String PASSWORD_MASK = "**********";

    /**
     * Pattern for password fields: matches password=..., password:..., "password":..." etc.
     */
    private static final String PASSWORD_PATTERN = "(?i)(password|confirmPassword|iniPassword|otp|currentPassword)[\"']?\\s*[:=]\\s*[\"']?([^,&\\s\"']+)[\"']?";

    /**
     * The logger name is the CXF services category rather than this class, so these lines follow
     * the level set for that category.
     */
    private static final Logger LOG = LoggerFactory.getLogger("org.apache.cxf.services");

    /**
     * Names match case-insensitively and without word boundaries, so "newPassword=x" is masked at
     * "Password"; for {"password":"abc","user":"x"} the result is {"password:
     * **********,"user":"x"}, which is readable in a log but no longer valid JSON.
     */
    public static String maskPasswords(String input) {
        // The pattern is compiled again on every call, once per header line and body.
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(input);
        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            // Keeps the matched name in its original case but always writes ": " as the separator,
            // whether the input used ":" or "=".
            String maskedPassword = matcher.group(1) + ": " + PASSWORD_MASK;
            matcher.appendReplacement(result, maskedPassword);
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Formats a header's values as, for example, [a,b]; String.valueOf turns a null element into
     * "null".
     */
    private static String valueToString(List<?> value) {
        return String.format("[%s]", value.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(",")));
    }

    /**
     * Registered as a ClientResponseFilter, so it runs after the response arrives and before the
     * client reads the entity.
     */
    public static class JaxRsResponseLoggingFilter implements ClientResponseFilter {
        /**
         * Ob der Response-Body mitgeloggt wird
         */
        private boolean logBody = true;

        /**
         * The default constructor keeps body logging on.
         */
        public JaxRsResponseLoggingFilter() {
        }

        public JaxRsResponseLoggingFilter(boolean logBody) {
            this.logBody = logBody;
        }

        @Override
        public void filter(
                ClientRequestContext requestContext,
                ClientResponseContext responseContext)
                throws IOException {
            StringBuilder builder = new StringBuilder();
            String str;

            builder.append("\nResponse wurde empfangen\n")
                    .append("========================================================\n");
            builder.append("URL: ");
            // A missing URI leaves "URL: " empty, and a missing method omits the Method line
            // entirely.
            if (requestContext.getUri() != null)
                builder.append(requestContext.getUri().toString());
            if (requestContext.getMethod() != null)
                builder.append("\nMethod: ").append(requestContext.getMethod());
            builder.append("\nStatus: ")
                    .append(responseContext.getStatusInfo().getStatusCode())
                    .append(" - ")
                    .append(responseContext.getStatusInfo().getReasonPhrase());
            builder.append("\nHeader: [");
            if (responseContext.getHeaders() != null) {
                for (Map.Entry<String, List<String>> element : responseContext.getHeaders().entrySet()) {
                    // Key and values are masked as one string, so a header such as "password:
                    // [secret]" is masked through its name.
                    builder.append("{").append(maskPasswords(element.getKey() + ": " + valueToString(element.getValue()))).append("}, ");
                }
            }
            builder.append("]");
            if (logBody) {
                // readAllBytes buffers the whole body in memory, which is also what lets the
                // stream be replaced further below.
                byte[] entityBytes = responseContext.getEntityStream().readAllBytes();
                // Decodes as UTF-8 regardless of the response's declared charset, and lines()
                // rejoins with "\n"; only the logged text changes, not the restored bytes.
                str = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(entityBytes),  StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
                builder.append("\nBody: ");
                if (!StringUtils.isEmpty(str))
                        builder.append(maskPasswords(str));
                else
                    builder.append("<empty>");
                // the entity stream was consumed above, so it is replaced for further processing
                responseContext.setEntityStream(
                        new ByteArrayInputStream(entityBytes));
            }
            builder.append("\n========================================================");
            // Writes the whole exchange in one INFO call, so its lines stay together in the log.
            LOG.info(builder.toString());
        }

    }

    /**
     * Registered as a ClientRequestFilter, so it runs before the request is sent.
     */
    public static class JaxRsRequestLoggingFilter implements ClientRequestFilter {
        /**
         * Ob der Request-Body mitgeloggt wird
         */
        private boolean logBody = true;

        public JaxRsRequestLoggingFilter() {
        }

        public JaxRsRequestLoggingFilter(boolean logBody) {
            this.logBody = logBody;
        }

        @Override
        public void filter(ClientRequestContext requestContext) throws IOException {
            StringBuilder builder = new StringBuilder();

            builder.append("\nRequest wird gesendet\n")
                    .append("========================================================\n");
            builder.append("URL: ");
            if (requestContext.getUri() != null)
                builder.append(requestContext.getUri().toString());
            if (requestContext.getMethod() != null)
                builder.append("\nMethod: ").append(requestContext.getMethod());
            builder.append("\nHeader: [");
            if (requestContext.getHeaders() != null) {
                for (Map.Entry<String, List<Object>> element : requestContext.getHeaders().entrySet()) {
                    builder.append("{").append(maskPasswords(element.getKey() + ": " + valueToString(element.getValue()))).append("}, ");
                }
            }
            builder.append("]");
            // Logs the entity object's toString rather than the bytes sent, so what appears
            // depends on the entity type.
            if (logBody) {
                builder.append("\nBody: ");
                if (requestContext.getEntity() != null)
                    builder.append(maskPasswords(requestContext.getEntity().toString()));
                else
                    builder.append("<empty>");
            }
            builder.append("\n========================================================");
            LOG.info(builder.toString());
        }
    }
}
