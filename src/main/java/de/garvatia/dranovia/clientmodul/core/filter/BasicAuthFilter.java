/*
 * Guards requests with HTTP Basic authentication. doFilter hands the Authorization header to
 * isAuthorized, which decodes it and compares it with the API user credentials fetched from
 * KeyManagerService on every request. Only a match lets the request continue down the chain. Any
 * other request is logged with its URI and answered with 401 plus a WWW-Authenticate challenge.
 */
package de.garvatia.dranovia.clientmodul.core.filter;

import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP Basic Authentifizierung für die Konfigurations-API. Geprüft wird gegen den API-Benutzer
 * (TlsPartnerType.API_USER), der im Keystore hinterlegt ist.
 */
@ApplicationScoped
public class BasicAuthFilter implements Filter {

    /**
     * The prefix is matched ignoring case, and its length is the offset at which the Base64 part
     * begins.
     */
    private static final String BASIC_PREFIX = "Basic ";

    @Inject
    private KeyManagerService keyManagerService;

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // A missing header arrives as null and is rejected, because startsWithIgnoreCase returns
        // false for null.
        if (isAuthorized(request.getHeader("Authorization"))) {
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Anfrage an {} wurde nicht authentifiziert", request.getRequestURI());
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            // The challenge asks the client to send UTF-8 encoded credentials, which matches the
            // UTF-8 decoding in isAuthorized.
            response.setHeader("WWW-Authenticate", "Basic realm=\"Clientmodul\", charset=\"UTF-8\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * The stored API user must exist and both username and password must equal the ones sent. The
     * header value is "Basic " followed by Base64 of "username:password"; the password may contain
     * colons, the username may not.
     */
    private boolean isAuthorized(String authorization) {
        if (!StringUtils.startsWithIgnoreCase(authorization, BASIC_PREFIX)) {
            return false;
        }
        String userAndPassword;
        try {
            // trim tolerates extra spaces after the prefix. Malformed Base64 throws
            // IllegalArgumentException, which the catch turns into a rejection.
            userAndPassword = new String(Base64.getDecoder().decode(authorization.substring(BASIC_PREFIX.length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The split is at the first colon, so "api:pa:ss" gives the user "api" and the password
        // "pa:ss". A decoded value without any colon is rejected.
        int separator = userAndPassword.indexOf(':');
        if (separator < 0) {
            return false;
        }
        // With no stored API user, every request is refused.
        Optional<Credentials> apiUser = keyManagerService.getCredentials(TlsPartnerType.API_USER);
        // StringUtils.equals treats two nulls as equal, so a stored null field only matches when
        // the sent part is null too.
        return apiUser.isPresent()
                && StringUtils.equals(apiUser.get().getUsername(), userAndPassword.substring(0, separator))
                && StringUtils.equals(apiUser.get().getPassword(), userAndPassword.substring(separator + 1));
    }
}
