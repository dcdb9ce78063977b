/*
 * Decides per request whether X-Forwarded-Prefix may take effect, and hides every other forwarding
 * header from later filters and handlers. A request qualifies only when Tomcat's remote-IP
 * processing flagged it as forwarded and it carries the prefix header. Spring's forwarded-header
 * processing then runs on a view that exposes only that header. Otherwise the chain continues
 * directly with all seven forwarding headers hidden. Name checks use case-insensitive sets, since
 * HTTP header names are case-insensitive.
 */
package com.dravanix.server.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.web.filter.ForwardedHeaderFilter;

/**
 * Like Spring's {@link ForwardedHeaderFilter}, but applies only {@code X-Forwarded-Prefix}, and only for requests that
 * Tomcat marked as forwarded by a trusted proxy. All other forwarding headers are hidden from downstream.
 */
public class TrustedProxyForwardedHeaderFilter extends ForwardedHeaderFilter {

    private static final String X_FORWARDED_PREFIX = "X-Forwarded-Prefix";

    private static final Set<String> FORWARDING_HEADERS = caseInsensitive(
        Set.of("Forwarded", "X-Forwarded-Proto", "X-Forwarded-Ssl",
            "X-Forwarded-Host", "X-Forwarded-Port", "X-Forwarded-For",
            X_FORWARDED_PREFIX));

    /**
     * Comparing with equals works because the streamed elements are the exact literals listed
     * above. The result is wrapped as a case-insensitive set again.
     */
    private static final Set<String> FORWARDING_HEADERS_BUT_PREFIX = caseInsensitive(
        FORWARDING_HEADERS.stream()
            .filter(name -> !X_FORWARDED_PREFIX.equals(name))
            .toList());

    /** Keeps the forwarding headers, uses the forwarded prefix and sends relative redirects. */
    public TrustedProxyForwardedHeaderFilter() {
        super(false);
        setUseForwardedPrefix(true);
        setRelativeRedirects(true);
    }

    private static Set<String> caseInsensitive(Iterable<String> names) {
        // A TreeSet ordered by CASE_INSENSITIVE_ORDER makes contains ignore case, so
        // "x-forwarded-for" is hidden just like "X-Forwarded-For"; a HashSet would miss it.
        SortedSet<String> ignoringCase = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.forEach(ignoringCase::add);
        return Collections.unmodifiableSet(ignoringCase);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {
        // Tomcat's RemoteIpFilter sets this attribute when the request came through a trusted proxy.
        if (Boolean.TRUE.equals(request.getAttribute("org.apache.tomcat.request.forwarded"))
            && request.getHeader(X_FORWARDED_PREFIX) != null) {
            // Only the prefix is left visible for Spring to apply.
            super.doFilterInternal(new HidingRequest(request, FORWARDING_HEADERS_BUT_PREFIX), response, filterChain);
        } else {
            // Spring's forwarded-header handling is bypassed here, and the hidden set also
            // includes X-Forwarded-Prefix, so no forwarding header is visible downstream.
            filterChain.doFilter(new HidingRequest(request, FORWARDING_HEADERS), response);
        }
    }

    /** Hides the given headers from every header accessor of the wrapped request, leaving any other header intact. */
    private static final class HidingRequest extends HttpServletRequestWrapper {

        private final Set<String> hidden;

        HidingRequest(HttpServletRequest request, Set<String> hidden) {
            super(request);
            this.hidden = hidden;
        }

        @Override
        public String getHeader(String name) {
            // hidden.contains ignores case, so a caller asking in any letter case gets null for a
            // hidden header.
            return hidden.contains(name) ? null : super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            return hidden.contains(name) ? Collections.emptyEnumeration() : super.getHeaders(name);
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            // Names are filtered against the same case-insensitive set, which keeps the listed
            // names consistent with what getHeader returns.
            return Collections.enumeration(Collections.list(super.getHeaderNames()).stream()
                .filter(name -> !hidden.contains(name))
                .toList());
        }

        @Override
        public long getDateHeader(String name) {
            // -1 is the servlet API value for an absent header in both getDateHeader and
            // getIntHeader, so a hidden header looks missing rather than empty.
            return hidden.contains(name) ? -1L : super.getDateHeader(name);
        }

        @Override
        public int getIntHeader(String name) {
            return hidden.contains(name) ? -1 : super.getIntHeader(name);
        }
    }
}
