/*
 * Classifies which client made the current call. An OAuth2 user token is classified only by its
 * JWT audience. Otherwise the request's User-Agent picks the Outlook add-in or the process client,
 * a Basic Authorization header gives UNKNOWN, and any other request counts as WEB. Outside a
 * servlet request the result is UNKNOWN.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.RequestClient;
import com.dravanix.server.oauth2.infrastructure.Oauth2UserAuthenticationToken;
import com.dravanix.webui.util.WebuiTools;

import java.util.List;

import org.apache.commons.lang3.Strings;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class ResolveRequestClient {

    static final String OWA_OAUTH2_CLIENT_ID = "oauth2-owa-client";

    public RequestClient resolve() {
        if (SecurityContextHolder.getContext().getAuthentication() instanceof Oauth2UserAuthenticationToken oauth2) {
            return oauth2Client(oauth2);
        }

        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes servletRequestAttributes)) {
            return RequestClient.UNKNOWN;
        }

        var request = servletRequestAttributes.getRequest();
        var userAgent = request.getHeader(HttpHeaders.USER_AGENT);

        if (WebuiTools.isOutlookAddIn(userAgent)) {
            return RequestClient.OUTLOOK_ADDIN;
        }

        if (WebuiTools.isProcessClient(userAgent)) {
            return RequestClient.PROCESS_CLIENT;
        }

        // Strings.CI matches case-insensitively and returns false for a missing header, so "basic
        // abc" gives UNKNOWN while a request without Authorization falls through to WEB.
        if (Strings.CI.startsWith(request.getHeader(HttpHeaders.AUTHORIZATION), "Basic ")) {
            return RequestClient.UNKNOWN;
        }

        return RequestClient.WEB;
    }

    private static RequestClient oauth2Client(Oauth2UserAuthenticationToken token) {
        // The audience is read only when the credentials are a JwtAuthenticationToken; otherwise
        // the empty list leads to UNKNOWN.
        var audience = token.getCredentials() instanceof JwtAuthenticationToken jwt
                ? jwt.getToken().getAudience()
                : List.<String>of();

        // The audience can be null when the claim is absent. Because OWA is checked first, a token
        // listing both audiences is classified as OWA.
        if (audience != null) {
            if (audience.contains(OWA_OAUTH2_CLIENT_ID)) {
                return RequestClient.OWA;
            }
            if (audience.contains("securooms-drive-client")) {
                return RequestClient.SECUROOMS_DRIVE;
            }
        }

        return RequestClient.UNKNOWN;

    }
}
