/*
 * For a login that sends its credentials in the Authorization header (the REST login at
 * /api/2/auth), opens the session the login is kept in: the main security chain saves a security
 * context only into a session that already exists.
 */
package com.dravanix.server.filter.session;

import com.dravanix.webui.filter.DravanixServletFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.http.HttpHeaders;

public class AuthHeaderSessionFilter extends DravanixServletFilter {

    public AuthHeaderSessionFilter(String name) {
        super(name);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        if (httpRequest.getHeader(HttpHeaders.AUTHORIZATION) != null) {
            httpRequest.getSession(true);
        }
        chain.doFilter(request, response);
    }
}
