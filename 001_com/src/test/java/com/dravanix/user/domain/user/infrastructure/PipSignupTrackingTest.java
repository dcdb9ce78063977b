package com.dravanix.user.domain.user.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.event.SignUpRequestedEvent;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.stubs.pip.PipServerStandIn;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/**
 * A sign-up, with the product improvement program switched on, is sent to the PIP server (its
 * stand-in here) as the AccountCreated event of the tracking plan.
 */
class PipSignupTrackingTest extends IntegrationTest {

    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IConfigManager configManager;

    @Test
    void aSignUpIsTrackedAsAccountCreated(@TempDir Path standInFolder) throws Exception {
        SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (PipServerStandIn pipServer = PipServerStandIn.start(0, standInFolder)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(pipServer.createClientSslContext().getSocketFactory());
            configManager.saveValues(Map.of("dravanix.productImprovementProgram.enabled", true,
                    "dravanix.productImprovementProgram.global.enabled", true,
                    "dravanix.amplitude.server.url", pipServer.getHttpApiUrl()));
            String name = "signup-" + UUID.randomUUID().toString().substring(0, 8);
            User user = new User(name, name + "@example.org");
            user.setPasswordHash("hash");
            User signedUp = userRepository.save(user);

            eventPublisher.publishEvent(new SignUpRequestedEvent(signedUp));

            assertThat(pipServer.awaitEvents("Account Created", Duration.ofSeconds(30)))
                    .singleElement()
                    .satisfies(event -> assertThat(event.eventProperties()).containsEntry("account_type", "email"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
            configManager.saveValues(Map.of("dravanix.productImprovementProgram.enabled", false,
                    "dravanix.productImprovementProgram.global.enabled", false));
        }
    }
}
