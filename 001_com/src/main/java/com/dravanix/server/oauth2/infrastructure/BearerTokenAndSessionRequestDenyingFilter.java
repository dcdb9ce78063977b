/*
 * Refuses, with 400, a request that carries both an OAuth2 bearer token and a session: a client
 * authenticates by one or the other, so a request with both would be judged by whichever filter
 * reads it first.
 */
package com.dravanix.server.oauth2.infrastructure;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

public class BearerTokenAndSessionRequestDenyingFilter extends OncePerRequestFilter {

	private final BearerTokenRequestMatcher bearerTokenRequestMatcher = new BearerTokenRequestMatcher();

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		if (request.getRequestedSessionId() != null && bearerTokenRequestMatcher.matches(request)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "A bearer token and a session must not be sent together");
			return;
		}
		filterChain.doFilter(request, response);
	}
}
