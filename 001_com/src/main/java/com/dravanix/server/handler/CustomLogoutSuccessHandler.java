/*
 * Answers a finished logout: a REST call gets 200 with no body, a browser is sent to the
 * logged-out page of the login app (/logout).
 */
package com.dravanix.server.handler;

import com.dravanix.server.rest.RestUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class CustomLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {

    public CustomLogoutSuccessHandler() {
        setDefaultTargetUrl("/logout");
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {
        if (RestUtil.isRestCall(request)) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        super.onLogoutSuccess(request, response, authentication);
    }
}
