/*
 * Servlet filter, run once per request, that marks bearer-token requests so the CSRF check passes
 * over them. The mark only has an effect if this filter runs ahead of that check.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.security.csrf.CsrfFilterSkip;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Marks requests matched by the {@link BearerTokenRequestMatcher} for
 * {@link com.dravanix.server.security.csrf.CsrfFilterSkip}, so the CSRF check skips them.
 */
public class BearerTokenSkipCsrfFilter extends OncePerRequestFilter {

	private final BearerTokenRequestMatcher bearerTokenRequestMatcher =
			new BearerTokenRequestMatcher();


	@Override
	protected void doFilterInternal(HttpServletRequest request,
	                                HttpServletResponse response,
	                                FilterChain filterChain) throws ServletException, IOException {
		if (this.bearerTokenRequestMatcher.matches(request)) {
			CsrfFilterSkip.mark(request);
		}
		// The chain always continues; requests that don't match just go on unmarked.
		filterChain.doFilter(request, response);
	}

}
