/*
 * Counts the HTTP sessions that a request creates without a login, tagged by the route that
 * handled the request. The check runs after the rest of the chain has finished, in a finally
 * block, so requests that end with an exception are counted too. The request's own session is
 * inspected without creating one. Route tags come from the MVC handler pattern when there is one,
 * and otherwise from the servlet mapping pattern.
 */
package com.dravanix.server.filter.session;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Counts HTTP sessions that were created by an anonymous request on an
 * {@code dravanix.session.anonymous.created} counter, by route.
 */
public class AnonymousSessionCreationMetricsFilter extends OncePerRequestFilter {

    public static final String METRIC = "dravanix.session.anonymous.created";

    private final MeterRegistry meterRegistry;

    public AnonymousSessionCreationMetricsFilter(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } finally {
            if (createdAnonymousSession(request)) {
                // Registering with the same name and tags returns the counter already in the
                // registry, so repeated requests for one route add to a single counter rather than
                // creating new ones.
                Counter.builder(METRIC)
                        .description("Sessions created by a request that ended without a login, by route")
                        .tag("route", route(request))
                        .register(meterRegistry)
                        .increment();
            }
        }
    }

    /** True when this request led to a brand-new session without a login. */
    private static boolean createdAnonymousSession(HttpServletRequest request) {
        // Passing false means this check never creates a session itself, so it cannot inflate the
        // count it measures.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }
        try {
            // isNew is true while the client has not yet joined the session, which means it was
            // created during this request; a missing security context attribute means no login was
            // stored in it.
            return session.isNew() && session.getAttribute("SPRING_SECURITY_CONTEXT") == null;
        } catch (IllegalStateException isInvalidated) {
            return false; // the session was invalidated during the request
        }
    }

    private static String route(HttpServletRequest request) {
        // This is the mapped pattern, such as /items/{id}, rather than the raw URI, which keeps
        // the number of distinct route tags bounded.
        Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        if (pattern != null) {
            return pattern.toString();
        }
        // No MVC handler pattern: fall back to the servlet mapping pattern.
        return "servlet:" + request.getHttpServletMapping().getPattern();
    }

}
