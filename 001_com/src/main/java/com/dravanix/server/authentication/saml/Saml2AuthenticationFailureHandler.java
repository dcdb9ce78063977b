/*
 * Handles a failed SAML login. A browser whose IdP response was refused at the login processing
 * URL goes back to the login page with the SAML error flag (the failure URL as given, no error
 * code appended); REST calls and any other request are answered as by the form login's handler.
 */
package com.dravanix.server.authentication.saml;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.authentication.handler.CustomSimpleUrlAuthenticationFailureHandler;
import com.dravanix.server.manager.bruteforce.IBruteForceManager;
import com.dravanix.server.manager.captcha.ICaptchaManager;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.rest.RestUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.log4j.Log4j2;

import org.springframework.security.core.AuthenticationException;

@Log4j2
public class Saml2AuthenticationFailureHandler extends CustomSimpleUrlAuthenticationFailureHandler {

    private final String samlFailureUrl;
    private final String loginProcessingUrl;

    public Saml2AuthenticationFailureHandler(ICaptchaManager captchaManager, IBruteForceManager bruteForceManager,
                                             ISecurityManager securityManager, String samlFailureUrl,
                                             LoadConfigService loadConfigService, boolean dravanixOwaOriginEnabled,
                                             String loginProcessingUrl) {
        super(captchaManager, bruteForceManager, securityManager, samlFailureUrl, loadConfigService, dravanixOwaOriginEnabled);
        this.samlFailureUrl = samlFailureUrl;
        this.loginProcessingUrl = loginProcessingUrl;
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception)
            throws IOException, ServletException {
        if (RestUtil.isRestCall(request) || !(request.getContextPath() + loginProcessingUrl).equals(request.getRequestURI())) {
            super.onAuthenticationFailure(request, response, exception);
            return;
        }
        log.info("SAML login failed: {}", exception.getMessage());
        saveException(request, exception);
        getRedirectStrategy().sendRedirect(request, response, samlFailureUrl);
    }
}
