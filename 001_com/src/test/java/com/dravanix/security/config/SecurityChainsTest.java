/*
 * Integration tests that drive the application's Spring Security filter chains through MockMvc.
 * They check who may reach /reports and /administration, the security headers on those answers,
 * and the CSRF token handshake on /saml. setUp builds a fresh MockMvc before each test, so no
 * session or cookie carries from one test to the next. In the CSRF test, one MockHttpSession is
 * passed along by hand, so the token issued on the GET is the one the later POSTs are checked
 * against.
 */
package com.dravanix.security.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The reports and administration chains: who may pass, where the others are sent, and the
 * security headers SecurityHeadersConfigurer gives their answers; the CSRF token of the SAML chain.
 */
class SecurityChainsTest extends IntegrationTest {

    /**
     * The running web context whose filter chains the requests pass through.
     */
    @Autowired
    private WebApplicationContext context;

    private MockMvc mockMvc;

    @BeforeEach
    void setUp() {
        // apply(springSecurity()) puts the Spring Security filters in front of the dispatcher.
        // Without it no chain would run, and none of the 302 or 403 expectations below could hold.
        mockMvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
    }

    @Test
    void reportsNeedTheLoginAndAnswerWithTheSecurityHeaders() throws Exception {
        // With no user, the chain answers 302 to the login page. The headers are still set on that
        // redirect, so they are checked on a response that never reaches a controller.
        mockMvc.perform(get("https://localhost/reports/monthly"))
                .andExpect(status().isFound())
                .andExpect(redirectedUrl("http://localhost:8080/login"))
                .andExpect(header().string("Content-Security-Policy", allOf(
                        containsString("default-src 'self'"), containsString("script-src 'self';"),
                        containsString("style-src 'self' 'unsafe-inline'"))))
                .andExpect(header().string("Permissions-Policy", "camera=(), microphone=(), geolocation=(), payment=(), usb=()"))
                .andExpect(header().string("X-Frame-Options", "SAMEORIGIN"))
                .andExpect(header().string("Strict-Transport-Security", "max-age=63072000 ; includeSubDomains ; preload"))
                .andExpect(header().string("X-Robots-Tag", "none, noai, noimageai"))
                .andExpect(header().string("X-Content-Type-Options", "nosniff"));
    }

    @Test
    void reportsAndAdministrationLetOnlyTheirAuthorityThrough() throws Exception {
        // The single authority config.group.reporting is enough for reports. A user with only
        // UI_USER is authenticated, so the answer is 403 rather than a redirect to the login page.
        mockMvc.perform(get("https://localhost/reports/monthly").with(user("reporter").authorities(() -> "config.group.reporting")))
                .andExpect(status().isOk());
        mockMvc.perform(get("https://localhost/reports/monthly").with(user("plain").roles("UI_USER")))
                .andExpect(status().isForbidden());
        // The administration chain admits ROLE_ADMIN. Its Content-Security-Policy must not allow
        // inline scripts.
        mockMvc.perform(get("https://localhost/administration/state").with(user("admin").roles("ADMIN")))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Security-Policy", not(containsString("script-src 'self' 'unsafe-inline'"))));
        // The reporting authority that opens /reports does not open /administration.
        mockMvc.perform(get("https://localhost/administration/state").with(user("reporter").authorities(() -> "config.group.reporting")))
                .andExpect(status().isForbidden());
    }

    @Test
    void theCsrfTokenComesAsHeaderAndCookieAndAStateChangingRequestNeedsIt() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The GET issues a CSRF token and stores it against this session. The POSTs below reuse
        // the same session so the server compares against that token.
        MvcResult first = mockMvc.perform(get("https://localhost/saml/metadata").session(session)).andReturn();
        String token = first.getResponse().getHeader("anticsrfattr");
        assertThat(token).isNotBlank();
        // The cookie must begin with the name, then exactly the token, then ";". The semicolon
        // rules out a cookie whose value merely starts with the token.
        assertThat(first.getResponse().getHeaders("Set-Cookie"))
                .anyMatch(cookie -> cookie.startsWith("anticsrfattr=" + token + ";") && cookie.contains("Domain=localhost") && cookie.contains("SameSite=Strict"));

        // Three POSTs: no token header, a wrong value, and the issued token. Only the last may get
        // past the CSRF check. Any status but 403 is accepted, since only the CSRF decision is
        // under test.
        mockMvc.perform(post("https://localhost/saml/metadata").session(session))
                .andExpect(status().isForbidden());
        mockMvc.perform(post("https://localhost/saml/metadata").session(session).header("anticsrfparam", "forged"))
                .andExpect(status().isForbidden());
        mockMvc.perform(post("https://localhost/saml/metadata").session(session).header("anticsrfparam", token))
                .andExpect(status().is(not(403)));
    }
}
