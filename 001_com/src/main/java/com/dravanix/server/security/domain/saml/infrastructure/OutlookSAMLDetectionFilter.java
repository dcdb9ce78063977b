/*
 * Lets the Outlook add-in run the SAML login from its own origin: a request of the add-in
 * (OutlookClient user agent) to the SAML chain gets the cross-origin headers for an allowed OWA
 * origin (dravanix.owa.allow.path) while SAML login and OWA origins are on.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import com.dravanix.server.security.domain.saml.config.application.LoadConfigSamlService;
import com.dravanix.util.HeaderUtil;
import com.dravanix.webui.util.WebuiTools;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.web.filter.OncePerRequestFilter;

@RequiredArgsConstructor
public class OutlookSAMLDetectionFilter extends OncePerRequestFilter {

    private final LoadConfigSamlService loadConfigSamlService;
    private final boolean dravanixOwaOriginEnabled;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (dravanixOwaOriginEnabled && WebuiTools.isOutlookAddIn(request.getHeader("User-Agent")) && loadConfigSamlService.isSamlEnabled()) {
            HeaderUtil.addAccessControlAllowHeader(request, response, true, loadConfigSamlService.getOwaAllowPaths());
        }
        chain.doFilter(request, response);
    }
}
