/*
 * Matches requests that carry an OAuth2 bearer token in the Authorization header
 * ("Bearer <token>", scheme case-insensitive, RFC 6750).
 */
package com.dravanix.server.oauth2.infrastructure;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;

public class BearerTokenRequestMatcher implements RequestMatcher {

	private static final String BEARER = "bearer ";

	@Override
	public boolean matches(HttpServletRequest request) {
		String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
		return authorization != null
				&& authorization.regionMatches(true, 0, BEARER, 0, BEARER.length())
				&& StringUtils.hasText(authorization.substring(BEARER.length()));
	}
}
