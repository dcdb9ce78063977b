/*
 * On a successful login, ensures a CSRF token, runs every injected AuthenticationSuccessHandler in
 * list order, then answers according to the kind of request. REST calls get status 200 and a
 * Redirect-Url header taken from the saved request, instead of a redirect. Other calls fall
 * through to the inherited saved-request redirect, unless the response is already committed or the
 * path lies under the excluded pattern.
 */
package com.dravanix.server.license;

import com.dravanix.security.savedrequest.LoginRedirectRequestCache;
import com.dravanix.security.savedrequest.LoginRedirectRequestCacheCustomizer;
import com.dravanix.server.rest.RestUtil;
import com.dravanix.server.security.csrf.HttpMultiChannelCsrfTokenRepository;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;

/**
 * Makes sure that the list of all AuthenticationSuccessHandlers are executed regardless.
 * Answers properly to rest calls.
 */
@Component
@Log4j2
public class ChainedAuthenticationHandler extends SavedRequestAwareAuthenticationSuccessHandler {
    private static final String REDIRECT_BLACK_LIST = "/sso/**";

    /**
     * The field initializer runs before the constructor body, so a cache set there through
     * setRequestCache replaces this default rather than being overwritten by it.
     */
    private RequestCache requestCache = new HttpSessionRequestCache();
    /**
     * Injected lazily through the setter, so the list can be built after this bean exists. It must
     * be set before the first login is handled, because the loop iterates it without a check.
     */
    private List<AuthenticationSuccessHandler> authenticationSuccessHandlers;
    private final HttpMultiChannelCsrfTokenRepository csrfTokenRepository;

    public ChainedAuthenticationHandler(HttpMultiChannelCsrfTokenRepository csrfTokenRepository,
                                        LoginRedirectRequestCacheCustomizer loginRedirectRequestCache) {
        this.csrfTokenRepository = csrfTokenRepository;
        // Use the login redirect request cache, if one is configured, in place of the session cache.
        loginRedirectRequestCache.requestCache().ifPresent(this::setRequestCache);
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException, ServletException {
        // Ensure the CSRF token exists and is shared with clients
        csrfTokenRepository.ensureToken(request, response);

        // The handlers run before any status or redirect is set, so they can still write headers
        // or cookies. A handler that throws stops the loop and the rest of this method.
        for (AuthenticationSuccessHandler successHandler : authenticationSuccessHandlers) {
            log.debug("Handling authentication success in {}", successHandler.getClass().getSimpleName());
            successHandler.onAuthenticationSuccess(request, response, authentication);
        }
        if (RestUtil.isRestCall(request)) {
            setRedirectHeader(request, response);
            // REST calls are answered with 200 no matter what
            response.setStatus(HttpStatus.OK.value());
        } else if (!response.isCommitted()) {
            if (REDIRECT_BLACK_LIST != null) {
                // Matching uses the path after the context path. For example, context /app and URI
                // /app/sso/login give /sso/login, which matches the pattern, so no redirect is
                // sent.
                boolean match = new AntPathMatcher()
                    .match(REDIRECT_BLACK_LIST, request.getRequestURI().substring(request.getContextPath().length()));
                if (!match) {
                    superOnAuthenticationSuccess(request, response, authentication);
                }
            } else {
                superOnAuthenticationSuccess(request, response, authentication);
            }
        }
    }

    @Autowired
    @Lazy
    public void setAuthenticationSuccessHandlers(List<AuthenticationSuccessHandler> authenticationSuccessHandlers) {
        this.authenticationSuccessHandlers = authenticationSuccessHandlers;
    }

    private void setRedirectHeader(HttpServletRequest request, HttpServletResponse response) {
        SavedRequest savedRequest = requestCache.getRequest(request, response);
        if (savedRequest == null) {
            return;
        }
        if (savedRequest.getRedirectUrl() != null) {
            response.addHeader("Redirect-Url", savedRequest.getRedirectUrl());
        }
        // Only the login redirect cache is cleared here; an entry in a session cache is left in
        // place.
        if (requestCache instanceof LoginRedirectRequestCache) {
            requestCache.removeRequest(request, response);
        }
    }

    protected void superOnAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                                Authentication authentication) throws ServletException, IOException {
        super.onAuthenticationSuccess(request, response, authentication);
    }

    /**
     * Also keeps the cache locally, so the saved request can be read for REST calls.
     */
    @Override
    public void setRequestCache(RequestCache requestCache) {
        // Both copies must change together: the parent uses its own for browser redirects, while
        // setRedirectHeader reads this one.
        super.setRequestCache(requestCache);
        this.requestCache = requestCache;
    }
}
