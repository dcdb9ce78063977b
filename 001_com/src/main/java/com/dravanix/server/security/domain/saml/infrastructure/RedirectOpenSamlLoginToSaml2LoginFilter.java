/*
 * The login page's SAML button and the clients start at /saml/login; this sends them on to the
 * SAML 2 authentication request of the server's registration, keeping the query (e.g. the
 * "continue" target).
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

public class RedirectOpenSamlLoginToSaml2LoginFilter extends OncePerRequestFilter {

    static final String SAML_LOGIN = "/saml/login";
    static final String SAML2_LOGIN = "/saml2/authenticate/" + RpRegistrationRepository.REGISTRATION_ID;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (!(request.getContextPath() + SAML_LOGIN).equals(request.getRequestURI())) {
            chain.doFilter(request, response);
            return;
        }
        String query = request.getQueryString();
        response.sendRedirect(request.getContextPath() + SAML2_LOGIN + (query == null ? "" : "?" + query));
    }
}
