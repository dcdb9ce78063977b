/*
 * Gives a plain servlet filter the name under which the filter chain proxy keeps its URL mappings,
 * and hands init, doFilter and destroy on to it unchanged.
 */
package com.dravanix.server.filter;

import com.dravanix.webui.filter.DravanixServletFilter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

public class SimpleFilterWrapper extends DravanixServletFilter {

    private final Filter filter;

    public SimpleFilterWrapper(String name, Filter filter) {
        super(name);
        this.filter = filter;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        filter.init(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        filter.doFilter(request, response, chain);
    }

    @Override
    public void destroy() {
        filter.destroy();
    }
}
