/*
 * Drives the two login admission checkers with unauthenticated tokens inside mock requests until
 * each budget runs out. The refusal is then passed through the REST failure handler and the entry
 * point to check the 429 reply. Before each test, limiting is switched on with CAPACITY for both
 * accounts and addresses; after each test it is switched off again. Fresh random identifiers and
 * addresses keep every test on buckets of its own. attempt binds a request to RequestContextHolder
 * only for the duration of one checker call, so the checker has a remote address to read.
 */
package com.dravanix.server.authentication.pre;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatNoException;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.authentication.entrypoint.CustomRestBasicAuthEntryPoint;
import com.dravanix.server.authentication.exception.aborting.LoginRateLimitAuthenticationException;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Repeated failed logins run out of the login budgets: the admission checkers refuse them, and the
 * REST path answers 429 with Retry-After.
 */
class LoginRateLimitTest extends IntegrationTest {

    /**
     * The size of both the account and the address budget. Each test's loop spends exactly this
     * many attempts, so the next attempt is the first that must be refused.
     */
    private static final long CAPACITY = 2L;

    @Autowired
    private IConfigManager configManager;
    @Autowired
    private LoginRateLimitAccountAdmissionChecker accountAdmissionChecker;
    @Autowired
    private LoginRateLimitAddressAdmissionChecker addressAdmissionChecker;
    @Autowired
    @Qualifier("customAuthenticationFailureHandler")
    private AuthenticationFailureHandler failureHandler;
    @Autowired
    private CustomRestBasicAuthEntryPoint basicAuthEntryPoint;

    @BeforeEach
    void switchRateLimitingOn() {
        // The refill key is not set here, so whatever value the store already holds applies until
        // the account test raises it at runtime.
        configManager.saveValues(Map.<String, Serializable>of(
                "dravanix.bruteforce.login.ratelimit.enabled", true,
                "dravanix.bruteforce.login.ratelimit.capacity", CAPACITY,
                "dravanix.bruteforce.login.ratelimit.remote.address.capacity", CAPACITY));
    }

    @AfterEach
    void switchRateLimitingOff() {
        // Clears any request a test may have left bound to the thread before the settings are put
        // back.
        RequestContextHolder.resetRequestAttributes();
        // Besides switching limiting off, this also resets the refill that the account test
        // raises, so the raised value does not carry into later tests.
        configManager.saveValues(Map.<String, Serializable>of(
                "dravanix.bruteforce.login.ratelimit.enabled", false,
                "dravanix.bruteforce.login.ratelimit.capacity", 0L,
                "dravanix.bruteforce.login.ratelimit.refill", 1L,
                "dravanix.bruteforce.login.ratelimit.remote.address.capacity", 0L));
    }

    @Test
    void anAccountIsRefusedOnceItsBudgetIsSpent() {
        String identifier = "nobody-" + UUID.randomUUID();
        // Each allowed attempt comes from a different random address, so only the account bucket
        // is spent and no address bucket can run dry first.
        for (int i = 0; i < CAPACITY; i++) {
            String address = randomAddress();
            assertThatNoException().isThrownBy(() -> attempt(accountAdmissionChecker, identifier, address));
        }

        var refused = catchThrowableOfType(LoginRateLimitAuthenticationException.class,
                () -> attempt(accountAdmissionChecker, identifier, randomAddress()));

        // catchThrowableOfType yields null when nothing is thrown, so this is the check that the
        // attempt after the budget was refused.
        assertThat(refused).isNotNull();
        assertThat(refused.getRetryAfterSeconds()).isPositive();

        // a refill raised at runtime to one token per nanosecond applies to the bucket already spent
        configManager.saveValue("dravanix.bruteforce.login.ratelimit.refill", 3_600_000_000_000L);
        // The bucket is still empty, so the attempt is refused again; only the reported wait
        // changes, and here it must be exactly 1 second.
        var refusedAfterTheChange = catchThrowableOfType(LoginRateLimitAuthenticationException.class,
                () -> attempt(accountAdmissionChecker, identifier, randomAddress()));
        assertThat(refusedAfterTheChange.getRetryAfterSeconds()).isEqualTo(1L);
    }

    @Test
    void anAddressIsRefusedOnceItsBudgetIsSpentAndTheRestPathAnswers429() throws Exception {
        String address = randomAddress();
        // The address stays fixed while every attempt uses a new random identifier, so only the
        // address bucket is spent.
        for (int i = 0; i < CAPACITY; i++) {
            assertThatNoException().isThrownBy(
                    () -> attempt(addressAdmissionChecker, "nobody-" + UUID.randomUUID(), address));
        }

        var refused = catchThrowableOfType(LoginRateLimitAuthenticationException.class,
                () -> attempt(addressAdmissionChecker, "nobody-" + UUID.randomUUID(), address));
        assertThat(refused).isNotNull();

        var request = new MockHttpServletRequest("POST", "/api/v1/login");
        request.setRemoteAddr(address);
        var response = new MockHttpServletResponse();
        // Runs the refusal through the failure handler as a REST login would; the status, headers
        // and body asserted below come from both handlers together.
        failureHandler.onAuthenticationFailure(request, response, refused);
        // The entry point runs after the failure handler and must leave the 429 as it is.
        basicAuthEntryPoint.commence(request, response, refused);

        // The Retry-After header and the body text must both carry the same number of seconds as
        // the exception.
        String retryAfter = Long.toString(refused.getRetryAfterSeconds());
        assertThat(response.getStatus()).isEqualTo(429);
        assertThat(response.getHeader(HttpHeaders.RETRY_AFTER)).isEqualTo(retryAfter);
        assertThat(response.getHeader("Authorization-Errors")).contains("LOGIN_RATE_LIMITED");
        assertThat(response.getContentAsString()).contains("Retry after " + retryAfter + " seconds.");
    }

    /**
     * One login attempt in its own request, as the chained authentication manager runs the checker.
     */
    private static void attempt(PreAuthenticationChecker checker, String identifier, String remoteAddress) {
        var request = new MockHttpServletRequest("POST", "/spring-authenticate");
        request.setRemoteAddr(remoteAddress);
        // Binding the request to the thread gives the checker the same request context it has in a
        // live login.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            checker.checkAuthentication(UsernamePasswordAuthenticationToken.unauthenticated(identifier, "wrong-password"));
        } finally {
            // The reset sits in finally, so a refusal thrown by the checker still unbinds the
            // request.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /**
     * A fresh documentation-range address per test, so buckets kept from an earlier run don't count.
     */
    private static String randomAddress() {
        var random = UUID.randomUUID();
        // Masks each half of a random UUID to 16 bits to form the last two groups. For example,
        // low bits 0x1a2b and 0x03c4 give 2001:db8::1a2b:3c4, because %x drops leading zeros. Two
        // tests meet on the same address only with a chance of 1 in 2^32.
        return "2001:db8::%x:%x".formatted(random.getMostSignificantBits() & 0xffff, random.getLeastSignificantBits() & 0xffff);
    }
}
