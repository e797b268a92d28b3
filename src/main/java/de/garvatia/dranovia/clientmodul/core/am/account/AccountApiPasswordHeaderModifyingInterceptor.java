/*
 * Rewrites the outgoing password header to the Base64 of its UTF-8 bytes when its value contains
 * anything outside printable ASCII, tab and space; otherwise the request is left unchanged.
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base64-encodes the password header if it contains characters outside the allowed header value range.
 */
public class AccountApiPasswordHeaderModifyingInterceptor implements ClientRequestFilter
{
    private static final String PASSWORD_HEADER = "password";
    private static final Pattern HEADER_VALUE_PATTERN = Pattern.compile("^[\\x21-\\x7E\\x09\\x20]+$"); // printable ASCII characters, Tab and Space

    public AccountApiPasswordHeaderModifyingInterceptor()
    {
    }

    public void filter( final ClientRequestContext requestContext ) throws IOException
    {
        final List<Object> passwordHeaders = requestContext.getHeaders().get( PASSWORD_HEADER );
        // Only the first value is checked, and putSingle replaces all values with the encoded one.
        // For example, "pässwort" fails the pattern because of ä and is sent encoded; an empty
        // value also fails, since the pattern needs at least one character.
        if ( passwordHeaders != null && !passwordHeaders.isEmpty() && containsSpecialCharacters((String) passwordHeaders.get(0)) ) {
            final String encodedPassword = Base64.getEncoder().encodeToString((((String) passwordHeaders.get(0)).getBytes(StandardCharsets.UTF_8)));
            requestContext.getHeaders().putSingle(PASSWORD_HEADER, encodedPassword);
        }
    }

    private boolean containsSpecialCharacters(final String password) {
        return !HEADER_VALUE_PATTERN.matcher(password).matches();
    }
}
