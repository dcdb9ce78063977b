/*
 * Base of the server's own servlet filters. Each filter carries the name it was created with,
 * by which the filter chain proxy keeps its URL mappings, and needs no setup or teardown unless
 * it overrides init or destroy. Subclasses implement doFilter and may log redirects they send
 * through logRedirect.
 */
package com.dravanix.webui.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public abstract class DravanixServletFilter implements Filter {

    @Getter
    private final String name;

    protected DravanixServletFilter(String name) {
        this.name = name;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // nothing to set up by default
    }

    @Override
    public void destroy() {
        // nothing to release by default
    }

    /**
     * Logs at debug level, under the filter's name, that a request for one path is redirected to
     * another. Callers mask secrets in both paths before handing them in.
     */
    protected void logRedirect(String from, String to) {
        log.debug("Filter '{}' redirects [{}] to [{}]", name, from, to);
    }
}
