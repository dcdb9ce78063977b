/*
 * Spring's SAML 2 authentication-request filter, which first keeps the parameters of the request
 * that starts the single sign-on (e.g. an accepted login disclaimer) in the session under
 * SAML_REQUEST_PARAMS: the IdP's response comes back without them, and the login's
 * CustomWebAuthenticationDetails merges them back in.
 */
package com.dravanix.server.saml;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.saml2.provider.service.web.Saml2WebSsoAuthenticationRequestFilter;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2AuthenticationRequestResolver;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class Saml2WebSsoAuthenticationRequestFilterWithSessionParametersStorage extends Saml2WebSsoAuthenticationRequestFilter {

    public static final String SAML_REQUEST_PARAMS = "SAML_REQUEST_PARAMS";

    private final RequestMatcher authenticationRequestMatcher = PathPatternRequestMatcher.withDefaults()
            .matcher(Saml2AuthenticationRequestResolver.DEFAULT_AUTHENTICATION_REQUEST_URI);

    public Saml2WebSsoAuthenticationRequestFilterWithSessionParametersStorage(Saml2AuthenticationRequestResolver authenticationRequestResolver) {
        super(authenticationRequestResolver);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        if (authenticationRequestMatcher.matches(request) && !request.getParameterMap().isEmpty()) {
            Map<String, String> parameters = new HashMap<>();
            request.getParameterMap().forEach((name, values) -> parameters.put(name, values.length == 0 ? null : values[0]));
            request.getSession().setAttribute(SAML_REQUEST_PARAMS, parameters);
        }
        super.doFilterInternal(request, response, filterChain);
    }
}
