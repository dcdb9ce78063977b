/*
 * Starts a PipServerStandIn over HTTPS and points the Amplitude URL setting at it. It switches the
 * improvement program and sign-up on, then posts the sign-up form as an anonymous visitor with a
 * matching captcha. It waits for the single Account Created event and checks its account type. In
 * finally it restores the JVM-wide default SSL socket factory and clears the security context. It
 * also saves the program flags as false and sign-up as its earlier value.
 */
package com.dravanix.user.domain.user.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.stubs.pip.PipServerStandIn;

import java.io.Serializable;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;

/**
 * A visitor's sign-up on the sign-up page, with the product improvement program switched on, is
 * sent to the PIP server (its stand-in here) as the AccountCreated event of the tracking plan.
 */
class PipSignupTrackingTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IConfigManager configManager;

    @Test
    void aSignUpIsTrackedAsAccountCreated(@TempDir Path standInFolder) throws Exception {
        // Kept so the JVM-wide default can be put back, since the replacement below would
        // otherwise affect every later HTTPS connection.
        SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Sign-up goes back to this earlier value, while the program flags are simply saved as
        // false.
        Serializable signUpBefore = configManager.findValue("dravanix.signUp.enabled");
        // Port 0 lets the server take a free port. try-with-resources closes it before finally
        // runs.
        try (PipServerStandIn pipServer = PipServerStandIn.start(0, standInFolder)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(pipServer.createClientSslContext().getSocketFactory());
            configManager.saveValues(Map.of("dravanix.productImprovementProgram.enabled", true,
                    "dravanix.productImprovementProgram.global.enabled", true,
                    "dravanix.amplitude.server.url", pipServer.getHttpApiUrl(), "dravanix.signUp.enabled", true));
            // An anonymous authentication makes the request a visitor's, not a logged-in user's.
            SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                    AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
            String address = "signup-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
            MockHttpSession session = new MockHttpSession();
            // The same value is sent as the kaptcha parameter below, so the captcha check passes.
            session.setAttribute("KAPTCHA_SESSION_KEY", "k4ptch4");

            LoggedIn.mockMvc(context).perform(post("/webui/signUp.html").session(session).param("user.email", address)
                            .param("user.newPassword", "Signup-Secret!pass1").param("user.newPasswordRetyped", "Signup-Secret!pass1")
                            .param("kaptcha", "k4ptch4"))
                    .andExpect(status().is3xxRedirection());

            // Waits up to 30 seconds, since the event may be sent after the response, and exactly
            // one event must arrive.
            assertThat(pipServer.awaitEvents("Account Created", Duration.ofSeconds(30)))
                    .singleElement()
                    .satisfies(event -> assertThat(event.eventProperties()).containsEntry("account_type", "email"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
            SecurityContextHolder.clearContext();
            // Runs even when the request or the wait fails, so later tests see the program
            // switched off.
            configManager.saveValues(Map.of("dravanix.productImprovementProgram.enabled", false,
                    "dravanix.productImprovementProgram.global.enabled", false, "dravanix.signUp.enabled", signUpBefore));
        }
    }
}
