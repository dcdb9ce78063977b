/*
 * Runs the SMS two-factor login check in a security filter chain for the given paths: a request
 * to one of them from a user who has not done the SMS step in this session is redirected to
 * /tfa-sms-login (by TfaLoginCheckingInterceptor) and goes no further. Requests to other paths,
 * and those the check lets through, continue down the chain.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.intercept.TfaLoginCheckingInterceptor;
import com.dravanix.server.util.RequestUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.web.filter.OncePerRequestFilter;

@RequiredArgsConstructor
public class TfaSmsCheckFilter extends OncePerRequestFilter {

    private final TfaLoginCheckingInterceptor tfaLoginCheckingInterceptor;

    private final Set<String> securedUrls;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        if (securedUrls.contains(RequestUtil.getResourcePath(request))
                && !tfaLoginCheckingInterceptor.checkLoginObligation(request, response)) {
            // the interceptor has sent the redirect to the SMS login step
            return;
        }
        filterChain.doFilter(request, response);
    }
}
