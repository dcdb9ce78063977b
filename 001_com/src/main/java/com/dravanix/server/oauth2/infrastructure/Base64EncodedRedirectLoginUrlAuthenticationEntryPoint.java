/*
 * Sends a browser that needs a login to the login page, with the request it wanted (path and
 * query, e.g. an /oauth2/authorize request with its own redirect_uri and state) as the "continue"
 * parameter, Base64 encoded (URL-safe alphabet, no padding) so that its parameters can't mix with
 * those of the login page.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.util.RequestUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

public class Base64EncodedRedirectLoginUrlAuthenticationEntryPoint extends LoginUrlAuthenticationEntryPoint {

    static final String CONTINUE_PARAMETER = "continue";

    public Base64EncodedRedirectLoginUrlAuthenticationEntryPoint(String loginFormUrl) {
        super(loginFormUrl);
    }

    @Override
    protected String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response,
                                                     AuthenticationException exception) {
        String target = request.getQueryString() == null
                ? RequestUtil.getResourcePath(request)
                : RequestUtil.getResourcePath(request) + "?" + request.getQueryString();
        return getLoginFormUrl() + "?" + CONTINUE_PARAMETER + "="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(target.getBytes(StandardCharsets.UTF_8));
    }
}
