/*
 * Checks the request that reaches the servlet after the remote IP filter and then the forwarded
 * header filter have run. handle builds a new pair of filters for each call, puts them in a mock
 * chain that ends in a servlet, and the servlet stores the request it receives in seen. One test
 * sends forwarded headers through a chain of proxies that includes a trusted one. The other sends
 * them from a peer that no pattern trusts.
 */
package com.dravanix.server.filter;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The remote IP filter and the forwarded header filter in the order and with the settings that
 * the filter configuration gives them.
 */
class ReverseProxyFiltersTest {

    /**
     * Holds the request object the servlet received, so the assertions see it after both filters
     * have handled it.
     */
    private final AtomicReference<HttpServletRequest> seen = new AtomicReference<>();

    private void handle(MockHttpServletRequest request) throws Exception {
        TrustedHopRemoteIpFilter remoteIpFilter = new TrustedHopRemoteIpFilter();
        // The setting is a regular expression, so the dots are escaped to match only literal dots.
        remoteIpFilter.setTrustedProxies("10\\.0\\.0\\.5");
        remoteIpFilter.setHostHeader("X-Forwarded-Host");
        remoteIpFilter.setPortHeader("X-Forwarded-Port");
        HttpServlet servlet = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                seen.set(req);
            }
        };
        // Chain order is the remote IP filter, then the forwarded header filter, then the servlet,
        // so the second filter sees the request as the first one left it.
        new MockFilterChain(servlet, remoteIpFilter, new TrustedProxyForwardedHeaderFilter())
                .doFilter(request, new MockHttpServletResponse());
    }

    @Test
    void aRequestThroughTrustedProxiesCarriesTheClientAddress() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
        request.setRemoteAddr("127.0.0.1");
        request.addHeader("X-Forwarded-For", "198.51.100.66, 203.0.113.7, 10.0.0.5");

        handle(request);

        assertThat(seen.get().getRemoteAddr()).isEqualTo("203.0.113.7");
        assertThat(seen.get().getHeader("X-Forwarded-For")).isNull();
    }

    @Test
    void forwardedHeadersFromAnUntrustedPeerAreIgnored() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
        request.setRemoteAddr("198.51.100.9");
        request.addHeader("X-Forwarded-For", "203.0.113.7");
        request.addHeader("X-Forwarded-Prefix", "/evil");

        handle(request);

        assertThat(seen.get().getRemoteAddr()).isEqualTo("198.51.100.9");
        assertThat(seen.get().getHeader("X-Forwarded-For")).isNull();
        assertThat(seen.get().getContextPath()).isEmpty();
    }
}
