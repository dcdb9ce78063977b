/*
 * Wraps every request in an XssRequestWrapper built from the protector, the whitelist and the
 * parameter name blacklist, then passes the wrapped request down the chain. A
 * BlacklistedParameterNameException raised while the chain runs is caught here and turned into a
 * 400 response with a sanitized log line. It is not rethrown, so nothing upstream sees it.
 */
package com.dravanix.server.filter.xss;

import com.dravanix.server.util.xss.XssProtector;
import com.dravanix.util.HeaderUtil;
import com.dravanix.webui.filter.DravanixServletFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

/**
 * Filter that wraps the request for XSS handling and rejects blacklisted parameter names.
 */
@Log4j2
public class XssFilter extends DravanixServletFilter {

    private final Set<String> whitelist;
    private final Set<String> paramNameBlacklist;
    private final XssProtector xssProtector;

    public XssFilter(String name, XssProtector xssProtector, Set<String> whitelist, Set<String> paramNameBlacklist) {
        super(name);
        this.xssProtector = xssProtector;
        this.whitelist = whitelist;
        this.paramNameBlacklist = paramNameBlacklist;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest modifiedRequest;
        // A request that is already wrapped is passed on as it is, so passing through this filter
        // twice never stacks a second wrapper.
        if (request instanceof XssRequestWrapper) {
            modifiedRequest = (HttpServletRequest) request;
        } else {
            modifiedRequest = new XssRequestWrapper(xssProtector, (HttpServletRequest) request, whitelist, paramNameBlacklist);
        }
        try {
            chain.doFilter(modifiedRequest, response);
        } catch (BlacklistedParameterNameException e) {
            log.warn("Rejected request with blacklisted parameter name for URI [{}]",
                    HeaderUtil.sanitizeForLog(modifiedRequest.getRequestURI()));
            final var httpResponse = (HttpServletResponse) response;
            // Once the response is committed, sendError can no longer change the status, so the
            // error is only logged; either way the exception stops here.
            if (!httpResponse.isCommitted()) {
                httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Invalid parameter name");
            }
        }
    }

}
