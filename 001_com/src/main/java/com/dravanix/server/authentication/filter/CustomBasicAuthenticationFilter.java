/*
 * The main chain's HTTP Basic login (REST clients and the add-ins), or a JSON body with username
 * and password on POST /api/2/auth. A login that succeeds gets a new session id and CSRF token
 * through the session strategy, is kept in the session the request already has, and is answered
 * by the chained success handler (200 with Redirect-Url for REST calls); one that fails is
 * answered by the failure handler (401 with the Authorization-Errors header) before the entry
 * point.
 */
package com.dravanix.server.authentication.filter;

import com.dravanix.server.authentication.converter.HeaderOrJsonBodyAuthenticationConverter;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetailsSource;
import com.dravanix.server.authentication.handler.CustomSimpleUrlAuthenticationFailureHandler;
import com.dravanix.server.license.ChainedAuthenticationHandler;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

public class CustomBasicAuthenticationFilter extends BasicAuthenticationFilter {

    private final ChainedAuthenticationHandler successHandler;
    private final CustomSimpleUrlAuthenticationFailureHandler failureHandler;
    private final SessionAuthenticationStrategy sessionAuthenticationStrategy;

    public CustomBasicAuthenticationFilter(AuthenticationManager authenticationManager,
                                           AuthenticationEntryPoint authenticationEntryPoint,
                                           ChainedAuthenticationHandler successHandler,
                                           CustomSimpleUrlAuthenticationFailureHandler failureHandler,
                                           CustomWebAuthenticationDetailsSource authenticationDetailsSource,
                                           SessionAuthenticationStrategy sessionAuthenticationStrategy) {
        super(authenticationManager, authenticationEntryPoint);
        this.successHandler = successHandler;
        this.failureHandler = failureHandler;
        this.sessionAuthenticationStrategy = sessionAuthenticationStrategy;
        // Credentials come from the Basic header, or from a JSON body on POST /api/2/auth; the
        // converter also keeps the username on the request for the failure handler's counting.
        setAuthenticationConverter(new HeaderOrJsonBodyAuthenticationConverter(authenticationDetailsSource));
        // Like the rest of the main chain: the login goes into an existing session only.
        var securityContextRepository = new HttpSessionSecurityContextRepository();
        securityContextRepository.setAllowSessionCreation(false);
        setSecurityContextRepository(securityContextRepository);
    }

    @Override
    protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
                                              Authentication authResult) throws IOException {
        sessionAuthenticationStrategy.onAuthentication(authResult, request, response);
        try {
            successHandler.onAuthenticationSuccess(request, response, authResult);
        } catch (ServletException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void onUnsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
                                                AuthenticationException failed) throws IOException {
        try {
            failureHandler.onAuthenticationFailure(request, response, failed);
        } catch (ServletException e) {
            throw new IOException(e);
        }
    }
}
