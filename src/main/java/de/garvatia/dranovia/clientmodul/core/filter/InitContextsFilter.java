/*
 * Servlet filter that uses DeltaSpike ContextControl to give each request active CDI contexts
 * outside a normal container-managed request. On every request it starts all contexts, then
 * explicitly opens the request context around the rest of the chain. The request context is closed
 * in finally, so request-scoped beans are discarded even when the chain throws.
 */
package de.garvatia.dranovia.clientmodul.core.filter;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import org.apache.deltaspike.cdise.api.ContextControl;

@ApplicationScoped
public class InitContextsFilter implements Filter {

    @Inject
    private ContextControl contextControl;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        // Called on every request, outside the try block, and not stopped by this filter.
        contextControl.startContexts();

        try {
            contextControl.startContext(RequestScoped.class);
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            contextControl.stopContext(RequestScoped.class);
        }
    }

    @Override
    public void destroy() {

    }
}
