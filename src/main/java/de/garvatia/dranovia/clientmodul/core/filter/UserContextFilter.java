/*
 * Keeps user session state for admin and account-management paths in a server-side store keyed by
 * a cookie value. Before the chain runs, stored data is copied into the injected UserContext, but
 * only when the cookie is present, its key is found and the remote address equals the stored one.
 * Otherwise a fresh id is generated. After the chain, the UserContext's current values and the
 * current remote address are written back under that id. The cookie is reissued on every matching
 * request, which renews its one-hour lifetime.
 */
package de.garvatia.dranovia.clientmodul.core.filter;

import de.garvatia.dranovia.clientmodul.core.security.UserContext;
import de.garvatia.dranovia.clientmodul.core.security.UserContextData;
import de.garvatia.dranovia.clientmodul.core.security.UserContextStore;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

@ApplicationScoped
public class UserContextFilter implements Filter {

    /**
     * Looked up in the request by name, ignoring case.
     */
    public static final String COOKIE_NAME = "KIMPLUSADM";

    /**
     * Case-sensitive and requires a slash after the segment: "/admin/" and "/AccountMgmt/x" match,
     * but "/admin" and "/Admin/x" do not.
     */
    private static final String URL_PATTERN = "^\\/(admin|AccountMgmt)\\/(.*)$";

    @Inject
    private UserContext userContext;

    @Inject
    private UserContextStore ctxStore;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) servletRequest;

        // Stays null for non-matching paths; the store step after the chain runs only for matching
        // paths, where id has been set.
        String id = null;
        if (isCookieRequired(req.getServletPath())) {

            // check cookie exists in request
            if (req.getCookies() != null) {
                // Only the first cookie with a matching name is considered.
                Optional<Cookie> cookie = Stream.of(req.getCookies()).filter(c -> c.getName().equalsIgnoreCase(COOKIE_NAME)).findFirst();
                if (cookie.isPresent() && StringUtils.isNotBlank(cookie.get().getValue())) {
                    Optional<UserContextData> data = ctxStore.getDataByKey(cookie.get().getValue());
                    if (data.isPresent()) {
                        String requestAddress = req.getRemoteAddr();
                        String dataAddress = data.get().getIpAddress();

                        // validate requestAddress with data.ipAddress
                        if (StringUtils.equals(requestAddress, dataAddress)) {
                            id = cookie.get().getValue();
                            userContext.setJwt(data.get().getJwt());
                            userContext.setCardHandle(data.get().getCardHandle());
                            userContext.setKonnektorId(data.get().getKonnektorId());
                            userContext.setLoginEmail(data.get().getEmail());
                            userContext.setLoginPassword(data.get().getPassword());
                        }
                    }
                }
            }
            if (id == null) {
                // create new temp Cookie
                id = ctxStore.generateNewId();
            }
            // Sent on every matching request, valid only over HTTPS, and not readable from
            // scripts.
            Cookie cookie = new Cookie(COOKIE_NAME, id);
            cookie.setPath("/");
            cookie.setMaxAge(3600);
            cookie.setHttpOnly(true);
            cookie.setSecure(true);
            ((HttpServletResponse) servletResponse).addCookie(cookie);
        }

        // Request handlers run between load and store, so any change they make to userContext is
        // what gets persisted.
        filterChain.doFilter(servletRequest, servletResponse);

        // This is skipped when the chain throws, so the store keeps the data from the previous
        // request. Every field of UserContextData is overwritten, including the remote address.
        if (isCookieRequired(req.getServletPath())) {
            // update current data for key
            UserContextData data = new UserContextData();
            data.setJwt(userContext.getJwt());
            data.setCardHandle(userContext.getCardHandle());
            data.setEmail(userContext.getLoginKimEmailAddress());
            data.setKonnektorId(userContext.getKonnektorId());
            data.setPassword(userContext.getLoginPassword());
            data.setIpAddress(req.getRemoteAddr());

            ctxStore.storeData(id, data);
        }
    }

    @Override
    public void destroy() {
    }


    /**
     * Receives the servlet path despite the parameter name, and must match all of URL_PATTERN.
     */
    private boolean isCookieRequired(String contextPath) {
        return contextPath.matches(URL_PATTERN);
    }

}
