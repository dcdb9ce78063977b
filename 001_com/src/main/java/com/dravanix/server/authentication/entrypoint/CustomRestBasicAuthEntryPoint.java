/*
 * Answers failed HTTP Basic authentication with a 401 under the realm DRAVANIX. Auth app and login
 * rate limit failures get no 401 from this entry point. For every failure, the failure type and
 * message are also left on the request as attributes.
 */
package com.dravanix.server.authentication.entrypoint;

import com.dravanix.server.authentication.exception.aborting.LoginRateLimitAuthenticationException;
import com.dravanix.server.authentication.exception.post.AuthAppAuthenticationException;
import com.dravanix.server.security.domain.auth.infrastructure.AuthFailedType;
import com.dravanix.server.security.domain.auth.infrastructure.AuthenticationFailedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component("basicAuthenticationEntryPoint")
public class CustomRestBasicAuthEntryPoint extends BasicAuthenticationEntryPoint {

    public CustomRestBasicAuthEntryPoint() {
        super();
        setRealmName("DRAVANIX");
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        // These exceptions carry their own response, so no 401 error is sent for them
        if (!carriesItsOwnResponse(authException) && !response.isCommitted()) {
            response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase());
        }
        // A null failed type leaves no attribute.
        if (authException instanceof AuthenticationFailedException e) {
            AuthFailedType failedType = e.getFailedType();
            if (failedType != null) {
                request.setAttribute("failedType", failedType);
            }
        }
        // Set for every failure, including those that carry their own response. The message may be
        // null.
        request.setAttribute("errorMessage", authException.getMessage());
    }

    private static boolean carriesItsOwnResponse(AuthenticationException authException) {
        return authException instanceof AuthAppAuthenticationException ||
                authException instanceof LoginRateLimitAuthenticationException;
    }
}
