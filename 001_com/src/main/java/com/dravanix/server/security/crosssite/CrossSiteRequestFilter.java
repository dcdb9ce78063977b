package com.dravanix.server.security.crosssite;

import com.dravanix.server.oauth2.infrastructure.BearerTokenRequestMatcher;
import com.dravanix.server.security.csrf.CsrfFilterSkip;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import lombok.Generated;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Evaluates unsafe requests without a bearer token with the {@link CrossSiteRequestPolicy}.
 * <p>
 * Every unsafe request is counted under {@link #METRIC}. Requests with a verdict that is not
 * allowed are rejected with 403 when enforcement is active and the session is not logged in;
 * otherwise they are only logged. Under enforcement, requests of sessions that are not logged
 * in are marked to be skipped by the CSRF filter.
 */
public class CrossSiteRequestFilter extends OncePerRequestFilter {

	@Generated
    private static final Logger log = LogManager.getLogger(CrossSiteRequestFilter.class);

	public static final String METRIC = "dravanix.security.crosssite.requests";

	private static final String ANONYMOUS = "anonymous";
	private static final String AUTHENTICATED = "authenticated";

	private final CrossSiteRequestPolicy crossSiteRequestPolicy;
	private final boolean enforced;
	private final BearerTokenRequestMatcher bearerRequestMatcher = new BearerTokenRequestMatcher();
	private final AuthenticationTrustResolver trustResolver = new AuthenticationTrustResolverImpl();
	private final Map<CrossSiteVerdict, Counter> anonymousCounters = new EnumMap<>(CrossSiteVerdict.class);
	private final Map<CrossSiteVerdict, Counter> authenticatedCounters = new EnumMap<>(CrossSiteVerdict.class);

	public CrossSiteRequestFilter(CrossSiteRequestPolicy crossSiteRequestPolicy, boolean enforced,
			MeterRegistry meterRegistry) {
		this.crossSiteRequestPolicy = crossSiteRequestPolicy;
		this.enforced = enforced;
		// Pre-registered, so all counters exist even before the first unsafe request
		Arrays.stream(CrossSiteVerdict.values())
			.filter(verdict -> verdict != CrossSiteVerdict.SAFE_METHOD)
			.forEach(verdict -> {
				anonymousCounters.put(verdict, counter(meterRegistry, verdict, ANONYMOUS));
				authenticatedCounters.put(verdict, counter(meterRegistry, verdict, AUTHENTICATED));
			});
	}

	private Counter counter(MeterRegistry meterRegistry, CrossSiteVerdict verdict, String principal) {
		return Counter.builder(METRIC)
			.description("Unsafe requests by cross-site verdict and whether a session was logged in")
			.tag("verdict", verdict.name())
			.tag("principal", principal)
			.tag("enforced", String.valueOf(enforced))
			.register(meterRegistry);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException {
		// Bearer tokens are not ambient credentials, so no cross-site check is needed
		if (bearerRequestMatcher.matches(request)) {
			filterChain.doFilter(request, response);
			return;
		}

		// Under enforcement, requests of sessions that are not logged in are decided here
		// and skipped by the CSRF filter
		boolean loggedIn = isLoggedIn();
		if (enforced && !loggedIn) {
			CsrfFilterSkip.mark(request);
		}

		CrossSiteVerdict verdict = crossSiteRequestPolicy.evaluate(request.getMethod(),
			request.getHeader("Sec-Fetch-Site"), request.getHeader("Origin"));
		if (verdict == CrossSiteVerdict.SAFE_METHOD) {
			filterChain.doFilter(request, response);
			return;
		}

		(loggedIn ? authenticatedCounters : anonymousCounters).get(verdict).increment();

		if (!verdict.allowed()) {
			// Raw request URI, masked for logging (see LoggablePath)
			String loggablePath = LoggablePath.of(request.getRequestURI());
			if (enforced && !loggedIn) {
				log.warn("Rejected cross-site {} request to '{}': {}", request.getMethod(), loggablePath, verdict);
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			log.info("Cross-site {} request to '{}' would be rejected ({}, logged in: {})", request.getMethod(),
				loggablePath, verdict, loggedIn);
		}

		filterChain.doFilter(request, response);
	}

	private boolean isLoggedIn() {
		// An anonymous token counts as authenticated in Spring, but not as a logged in session
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return trustResolver.isAuthenticated(authentication);
	}
}
