/*
 * CORS rules of the authorization server's endpoints (discovery, token, revoke, JWKS): browser
 * clients of the origins the server trusts (its base URL and, where enabled, the Outlook and
 * add-in origins, as CorsConfig resolves them) may call them with any method and header. No
 * cookies are allowed along, as these endpoints take no session.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.security.config.CorsConfig;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;

@Component("customCorsConfiguration")
@RequiredArgsConstructor
public class CustomCorsConfiguration implements CorsConfigurationSource {

    private final CorsConfig corsConfig;

    @Override
    public CorsConfiguration getCorsConfiguration(HttpServletRequest request) {
        CorsConfiguration configuration = new CorsConfiguration();
        // Resolved per request, so a changed base URL or add-in path applies at once.
        configuration.setAllowedOrigins(corsConfig.resolveAllowedOrigins());
        configuration.addAllowedHeader(CorsConfiguration.ALL);
        configuration.addAllowedMethod(CorsConfiguration.ALL);
        return configuration;
    }
}
