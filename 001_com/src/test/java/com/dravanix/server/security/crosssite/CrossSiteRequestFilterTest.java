/*
 * Tests the cross-site request filter bean with enforcement off, and a second instance with
 * enforcement on built with its own SimpleMeterRegistry, so its counts start from zero.
 * crossSitePost makes a POST marked cross-site from a foreign origin. passes runs a filter on a
 * fresh MockFilterChain and reports whether the request went on down the chain. count reads the
 * counter for the untrusted-origin verdict, split by the principal kind and the enforcement flag.
 * Tests set their login in the security context, and clearLogin clears it after each.
 */
package com.dravanix.server.security.crosssite;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.server.security.csrf.CsrfFilterSkip;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The cross-site request filter as its configuration builds it (enforcement off by the release
 * flag), and with enforcement on: unsafe cross-site requests are counted, and refused only for
 * sessions that are not logged in while enforcement is on.
 */
class CrossSiteRequestFilterTest extends IntegrationTest {

    @Autowired
    private CrossSiteRequestFilter crossSiteRequestFilter;
    @Autowired
    private CrossSiteRequestPolicy crossSiteRequestPolicy;
    @Autowired
    private MeterRegistry meterRegistry;

    @AfterEach
    void clearLogin() {
        SecurityContextHolder.clearContext();
    }

    /**
     * A POST to an API path with Sec-Fetch-Site cross-site and a foreign Origin header.
     */
    private static MockHttpServletRequest crossSitePost() {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/2/mail");
        request.addHeader("Sec-Fetch-Site", "cross-site");
        request.addHeader("Origin", "https://evil.example");
        return request;
    }

    private static boolean passes(CrossSiteRequestFilter filter, MockHttpServletRequest request,
            MockHttpServletResponse response) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // MockFilterChain keeps the request only when the filter calls it, so a non-null request
        // means the filter let it through.
        return chain.getRequest() != null;
    }

    private static double count(MeterRegistry registry, String principal, boolean enforced) {
        return registry.get(CrossSiteRequestFilter.METRIC).tag("verdict", "UNTRUSTED_ORIGIN")
                .tag("principal", principal).tag("enforced", String.valueOf(enforced)).counter().count();
    }

    @Test
    void withEnforcementOffAnUntrustedRequestIsCountedAndPassed() throws Exception {
        // The shared registry may already hold counts from other tests, so the result is compared
        // with the count before.
        double before = count(meterRegistry, "anonymous", false);
        MockHttpServletRequest request = crossSitePost();

        assertThat(passes(crossSiteRequestFilter, request, new MockHttpServletResponse())).isTrue();
        assertThat(count(meterRegistry, "anonymous", false)).isEqualTo(before + 1);
        // A request that is let through is not marked to skip the CSRF filter.
        assertThat(CsrfFilterSkip.isMarked(request)).isFalse();
    }

    @Test
    void withEnforcementOnOnlySessionsNotLoggedInAreRefused() throws Exception {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        // The true argument turns enforcement on for this instance only.
        var filter = new CrossSiteRequestFilter(crossSiteRequestPolicy, true, registry);

        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        MockHttpServletRequest anonymous = crossSitePost();
        MockHttpServletResponse refused = new MockHttpServletResponse();
        // An anonymous cross-site POST is refused: the chain is not reached, the answer is 403,
        // the request is marked to skip the CSRF filter, and one count is added under anonymous
        // and enforced.
        assertThat(passes(filter, anonymous, refused)).isFalse();
        assertThat(refused.getStatus()).isEqualTo(403);
        assertThat(CsrfFilterSkip.isMarked(anonymous)).isTrue();
        assertThat(count(registry, "anonymous", true)).isEqualTo(1);

        // a bearer token is no ambient credential, and a safe method is never checked
        MockHttpServletRequest bearer = crossSitePost();
        bearer.addHeader("Authorization", "Bearer abc.def.ghi");
        // With a bearer Authorization header the same POST passes.
        assertThat(passes(filter, bearer, new MockHttpServletResponse())).isTrue();
        MockHttpServletRequest get = crossSitePost();
        get.setMethod("GET");
        // The same request turned into a GET passes as well.
        assertThat(passes(filter, get, new MockHttpServletResponse())).isTrue();
        // Still 1: neither the bearer request nor the GET added an untrusted-origin count under
        // anonymous.
        assertThat(count(registry, "anonymous", true)).isEqualTo(1);

        // An authenticated token stands for a logged-in session.
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated("someone", null, List.of()));
        MockHttpServletRequest loggedIn = crossSitePost();
        assertThat(passes(filter, loggedIn, new MockHttpServletResponse())).isTrue();
        assertThat(CsrfFilterSkip.isMarked(loggedIn)).isFalse();
        // The logged-in request passes unmarked but is still counted, under the authenticated
        // principal.
        assertThat(count(registry, "authenticated", true)).isEqualTo(1);
    }
}
