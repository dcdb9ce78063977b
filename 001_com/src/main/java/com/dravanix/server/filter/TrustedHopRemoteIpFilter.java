/*
 * Rewrites the remote IP header before Tomcat's remote-IP processing reads it, so that processing
 * starts from the client entry nearest the trusted proxies. Setting the trusted proxies builds a
 * predicate. A per-request wrapper uses it to walk the header's entries from the right.
 * setHostHeader records the host header name, which the wrapper also merges into one line.
 * doFilter hands the wrapper to the superclass, so every header read the parent performs goes
 * through the wrapper's overrides, and the trimmed value is computed once per request.
 */
package com.dravanix.server.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.catalina.filters.RemoteIpFilter;
import org.apache.catalina.util.NetMaskSet;
import org.apache.tomcat.util.buf.StringUtils;

/**
 * Like Tomcat's {@code RemoteIpFilter}, but before handing the request on it trims the remote IP header: entries to the
 * left of the rightmost one that is not a trusted proxy are dropped. Multiple lines of the remote IP, host and port
 * headers are merged into a single comma-separated line.
 */
public class TrustedHopRemoteIpFilter extends RemoteIpFilter {

    /** Trusted proxies given in CIDR notation are matched through a netmask set, otherwise as a regular expression. */
    private Predicate<String> trustedProxy = address -> false;
    /**
     * Kept here because the wrapper needs the name. It is null until setHostHeader is called, and
     * equalsIgnoreCase against null never matches.
     */
    private String hostHeader;

    @Override
    public void setTrustedProxies(String trustedProxies) {
        super.setTrustedProxies(trustedProxies);
        // Rebuilt on every call, replacing the match-nothing default.
        this.trustedProxy = matcher(trustedProxies);
    }

    @Override
    public void setHostHeader(String hostHeader) {
        super.setHostHeader(hostHeader);
        this.hostHeader = hostHeader;
    }

    private static Predicate<String> matcher(String trustedProxies) {
        if (trustedProxies == null || trustedProxies.isEmpty()) {
            return address -> false;
        }

        // A slash after the first character means netmask notation.
        if (trustedProxies.indexOf('/') > 0) {
            // An entry that contains cannot handle raises UnknownHostException and is treated as
            // untrusted, which ends the walk at that entry.
            NetMaskSet netMaskSet = NetMaskSet.parse(trustedProxies);
            return address -> {
                try {
                    return netMaskSet.contains(address);
                } catch (UnknownHostException _) {
                    return false;
                }
            };
        }
        // Otherwise the whole setting is one regular expression that must match an entire entry,
        // for example 10\.0\.0\.\d+.
        Pattern pattern = Pattern.compile(trustedProxies);
        return address -> pattern.matcher(address).matches();
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        super.doFilter(new TrustedHopRequest(request), response, chain);
    }

    /**
     * Presents the remote IP, host and port headers as single merged lines, the remote IP header trimmed to the client
     * entry. Any other header passes through unchanged.
     */
    private final class TrustedHopRequest extends HttpServletRequestWrapper {

        private final String remoteIpHeaderValue;

        TrustedHopRequest(HttpServletRequest request) {
            super(request);
            // Merging first turns entries spread over several header lines into one list.
            // getRemoteIpHeader is read per request, so the wrapper follows the current superclass
            // setting.
            this.remoteIpHeaderValue = fromClientEntry(mergedHeader(request, getRemoteIpHeader()));
        }

        /**
         * Walks the entries from the right past trusted proxies and keeps the rest from the first untrusted one on. If
         * that walk reaches the first entry, the header is returned unchanged.
         */
        private String fromClientEntry(String handoverHeader) {
            String[] entries = StringUtils.splitCommaSeparated(handoverHeader);
            int firstAfterProxies = entries.length - 1;
            // The loop stops at index 0, so the leftmost entry is never tested. Example: for "c,
            // p1, p2" with p1 and p2 trusted, the walk ends at 0 and the header is returned
            // unchanged. For "x, c, p2" with only p2 trusted, it stops at 1 and yields "c, p2".
            while (firstAfterProxies > 0 && trustedProxy.test(entries[firstAfterProxies])) {
                firstAfterProxies--;
            }
            // Joining normalises separators to ", ". The trusted entries to the right of the
            // client are kept, so the superclass can still walk its own proxy chain over them.
            return firstAfterProxies <= 0 ? handoverHeader : String.join(", ", Arrays.copyOfRange(entries, firstAfterProxies, entries.length));
        }

        /** All lines of the header joined by commas, or {@code null} if it is absent. */
        private static String mergedHeader(HttpServletRequest request, String name) {
            // Each line is kept whole here; splitting into entries happens later, in
            // fromClientEntry.
            List<String> headerLines = Collections.list(request.getHeaders(name));
            return headerLines.isEmpty() ? null : String.join(", ", headerLines);
        }

        @Override
        public String getHeader(String name) {
            // Any other header name falls through to the wrapped request untouched.
            return isSingleLine(name) ? singleLine(name) : super.getHeader(name);
        }

        @Override
        public Enumeration<String> getHeaders(String name) {
            if (!isSingleLine(name)) {
                return super.getHeaders(name);
            }
            String singleLine = singleLine(name);
            // Exposes the merged value as exactly one line, or none when the header is absent, so
            // callers that iterate lines see the same value as getHeader.
            return singleLine == null ? Collections.emptyEnumeration() : Collections.enumeration(List.of(singleLine));
        }

        private boolean isSingleLine(String name) {
            return name.equalsIgnoreCase(getRemoteIpHeader())
                || name.equalsIgnoreCase(hostHeader)
                || name.equalsIgnoreCase(getPortHeader());
        }

        /**
         * Only the remote IP header uses the precomputed trimmed value. Host and port lines are
         * merged on demand from the wrapped request.
         */
        private String singleLine(String name) {
            return name.equalsIgnoreCase(getRemoteIpHeader())
                ? remoteIpHeaderValue
                : mergedHeader((HttpServletRequest) getRequest(), name);
        }
    }
}
