/*
 * A filter chain over a fixed list of filters: each call of doFilter runs the next filter of the
 * list, and once all have run, the outer chain the list was built in front of.
 */
package com.dravanix.server.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.List;

public class SimpleFilterChain implements FilterChain {

    private final List<Filter> filters;
    private final FilterChain chain;
    private int position;

    public SimpleFilterChain(List<Filter> filters, FilterChain chain) {
        this.filters = filters;
        this.chain = chain;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        if (position < filters.size()) {
            filters.get(position++).doFilter(request, response, this);
        } else {
            chain.doFilter(request, response);
        }
    }
}
