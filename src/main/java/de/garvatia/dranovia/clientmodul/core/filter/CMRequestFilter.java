/*
 * Servlet filter that opens an MDC tracing scope for each request and closes it in finally, even
 * when forwarding or the chain throws. Requests whose servlet path starts with one of the listed
 * prefixes are forwarded internally under "/api" plus the original URL path. All other requests
 * continue down the filter chain. Forwarded requests do not reach the remaining filters in the
 * chain.
 */
package de.garvatia.dranovia.clientmodul.core.filter;

import de.garvatia.dranovia.clientmodul.util.be.config.MdcUtils;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter-Klasse für URI
 */
public class CMRequestFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(CMRequestFilter.class);

    /**
     * Compared case-insensitively with startsWith, so the prefix match is not limited to path
     * segments: "/configX" matches "/config".
     */
    private static final String[] URI_TO_FILTER = {
            "/config",
            "/keystore",
            "/truststore",
            "/status",
            "/admin",
            "/AccountMgmt",
            "/ServiceInformation",
            "/konnektor",
            "/internal"
    };

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        try {
            MdcUtils.startTracing();
            if (isFiltered(req.getServletPath())) {
                // The path comes from the full request URL, not from the servlet path. For
                // example, "/status/konnektor" is forwarded to "/api/status/konnektor".
                URL url = new URL(req.getRequestURL().toString());
                String newUri = "/api" + url.getPath();
                LOG.debug("Redirecting from {} to {}", url.getPath(), newUri);
                req.getRequestDispatcher(newUri)
                        .forward(servletRequest, servletResponse);
            } else {
                filterChain.doFilter(servletRequest, servletResponse);
            }
        } finally {
            MdcUtils.stopTracing();
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * For example, "/Admin/users" becomes "/admin/users" and matches "/admin".
     */
    boolean isFiltered(final String servletPath) {
        return Arrays.stream(URI_TO_FILTER)
                .map(String::toLowerCase)
                .anyMatch(servletPath.toLowerCase()::startsWith);
    }
}
