/*
 * Keeps where the user wants to go after a single sign-on (Kerberos or SAML). A request that starts
 * the sign-on may carry the target as the "continue" parameter, as the login page does; the target,
 * cut to a path of this server, becomes the session's saved request. The login success handler
 * (ChainedAuthenticationHandler through LoginRedirectRequestCache, an HttpSessionRequestCache with
 * the default session attribute) redirects there once the sign-on succeeds. Without the parameter
 * a request saved earlier stays.
 */
package com.dravanix.server.security.domain.auth.infrastructure;

import com.dravanix.server.rest.UrlUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.web.filter.OncePerRequestFilter;

@Log4j2
public class StoreRedirectTargetBeforeSSOFilter extends OncePerRequestFilter {

    public static final String TARGET_PARAMETER = "continue";
    /**
     * Where HttpSessionRequestCache keeps its saved request by default.
     */
    static final String SAVED_REQUEST = "SPRING_SECURITY_SAVED_REQUEST";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String target = request.getParameter(TARGET_PARAMETER);
        if (StringUtils.isNotBlank(target)) {
            // the host part is dropped, so the target can never lead to another site
            String local = StringUtils.substringBefore(UrlUtil.stripHostPartFromUrl(target), "#");
            String path = StringUtils.substringBefore(local, "?");
            String query = local.contains("?") ? StringUtils.substringAfter(local, "?") : null;
            String uri = request.getContextPath() + path;
            request.getSession().setAttribute(SAVED_REQUEST, new DefaultSavedRequest.Builder()
                    .setMethod("GET")
                    .setScheme(request.getScheme())
                    .setServerName(request.getServerName())
                    .setServerPort(request.getServerPort())
                    .setContextPath(request.getContextPath())
                    .setServletPath(path)
                    .setRequestURI(uri)
                    .setRequestURL(request.getRequestURL().toString().replace(request.getRequestURI(), uri))
                    .setQueryString(query)
                    .build());
            log.debug("Stored redirect target '{}' before the single sign-on", local);
        }
        chain.doFilter(request, response);
    }
}
