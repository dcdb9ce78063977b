/*
 * Integration tests for the licence view and licence update and for the login disclaimer. The
 * licence test reads the licence as a new employee, then calls the update endpoint anonymously
 * with a temporary update password and follows the outcomes through the Micrometer counter
 * dravanix.security.license.update.attempts, comparing each count with the value read before. The
 * disclaimer test stores the shipped English login disclaimer as a template, reads it through the
 * API, accepts it by its SHA-512 hash and removes the template again. The changed update password
 * and the stored template are restored or removed in finally blocks, so a failed assertion leaves
 * neither behind.
 */
package com.dravanix.server.rest.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.model.Template;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The licence as the REST API shows it on an unlicensed server and the password-protected licence
 * update, which refuses every key; and the login disclaimer a user reads and accepts.
 */
class LicenseAndDisclaimerApiTest extends IntegrationTest {

    /**
     * Configuration key of the password the licence update checks; the test sets it and restores
     * the old value.
     */
    private static final String UPDATE_PASSWORD = "dravanix.license.update.password";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private MeterRegistry meterRegistry;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;

    /**
     * Random suffix keeping the employees' usernames and addresses unique across tests and runs.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void anUnlicensedServerRefusesEveryKeyAndLimitsTheUpdateAttempts() throws Exception {
        // A new employee each time; the expected licence has no customer id, no modules and
        // maxLicensedSecuRoomsUsers of 0.
        LoggedIn.as(employee("licence-" + run), List.of("ROLE_UI_USER"));
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        mockMvc.perform(get("/api/2/license")).andExpect(status().isOk())
                .andExpect(jsonPath("$.license.customerId").doesNotExist())
                .andExpect(jsonPath("$.license.modules").isEmpty())
                .andExpect(jsonPath("$.license.maxLicensedSecuRoomsUsers").value(0));
        // The update calls below are made without a login; the outcome depends on the password
        // sent in the body.
        LoggedIn.anonymously();

        // The old value is kept for the finally block.
        Serializable passwordBefore = configManager.findValue(UPDATE_PASSWORD);
        configManager.saveValue(UPDATE_PASSWORD, "update-" + run);
        try {
            // Any well-formed Base64 string serves, since the test expects every key to be
            // refused.
            String key = Base64.getEncoder().encodeToString("a licence key".getBytes(StandardCharsets.UTF_8));
            // Counters live in the shared registry and may hold counts from other tests, so each
            // check compares with the value read here.
            double rejectedPassword = attempts("rejected_password");
            double rejectedLicense = attempts("rejected_license");
            double rateLimited = attempts("rate_limited");

            // a wrong password and a refused key are answered alike; only the audit tells them apart
            update(mockMvc, key, "wrong").andExpect(status().isForbidden())
                    .andExpect(content().json("{\"error\": \"License update failed.\"}"));
            // The wrong password counts as rejected_password, one more than before.
            assertThat(attempts("rejected_password")).isEqualTo(rejectedPassword + 1);
            update(mockMvc, key, "update-" + run).andExpect(status().isForbidden())
                    .andExpect(content().json("{\"error\": \"License update failed.\"}"));
            // With the right password the key itself is refused and counted as rejected_license.
            assertThat(attempts("rejected_license")).isEqualTo(rejectedLicense + 1);
            // five attempts per client network and hour (default settings); the sixth is refused first
            for (int i = 0; i < 3; i++) {
                update(mockMvc, key, "wrong").andExpect(status().isForbidden());
            }
            // One wrong password, one refused key and three more wrong passwords make five
            // attempts, so this sixth gets 429 even with the right password; rate_limited grows by
            // one while rejected_license keeps its earlier value, so the key was not checked.
            update(mockMvc, key, "update-" + run).andExpect(status().isTooManyRequests());
            assertThat(attempts("rate_limited")).isEqualTo(rateLimited + 1);
            assertThat(attempts("rejected_license")).isEqualTo(rejectedLicense + 1);
        } finally {
            // Restores the update password even when an assertion above failed.
            configManager.saveValue(UPDATE_PASSWORD, passwordBefore);
        }
    }

    /**
     * The disclaimer texts are templates an administrator stores; the test stores the login
     * disclaimer the program ships, and removes it again.
     */
    @Test
    void theLoginDisclaimerIsShownUntilItsHashIsAccepted() throws Exception {
        // The expected text and hash are both derived from this shipped file, which the test also
        // stores as the template.
        String text = new ClassPathResource("META-INF/config/templates/disclaimer/LoginDisclaimer_en.txt")
                .getContentAsString(StandardCharsets.UTF_8);
        // Stored in its own transaction, which commits before the requests below; only the id
        // leaves, to find the template again for removal.
        Long template = transactionTemplate.execute(_ -> {
            Template disclaimer = new Template("LoginDisclaimer", "en", 1, text);
            entityManager.persist(disclaimer);
            return disclaimer.getId();
        });
        try {
            readAndAccept(text);
        } finally {
            // Loaded again with find, since remove needs a managed entity and the persisted object
            // belongs to a closed persistence context.
            transactionTemplate.executeWithoutResult(_ -> entityManager.remove(entityManager.find(Template.class, template)));
        }
    }

    private void readAndAccept(String text) throws Exception {
        LoggedIn.as(employee("disclaimer-" + run), List.of("ROLE_UI_USER"));
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        // Hex of the SHA-512 digest of the UTF-8 text: 64 bytes give 128 lowercase hex characters,
        // the value the endpoint must report and the one sent back to accept.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)));

        mockMvc.perform(get("/api/2/disclaimer")).andExpect(status().isOk())
                .andExpect(jsonPath("$.disclaimer.text").value(text))
                .andExpect(jsonPath("$.disclaimer.disclaimerHash").value(hash))
                .andExpect(jsonPath("$.disclaimer.language").value("en"));
        // Accepts by sending back the hash and language read above.
        mockMvc.perform(post("/api/2/disclaimer").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"disclaimer\": {\"disclaimerHash\": \"" + hash + "\", \"language\": \"en\"}}"))
                .andExpect(status().isOk());

        // Once accepted, the answer carries no text and no hash.
        mockMvc.perform(get("/api/2/disclaimer")).andExpect(status().isOk())
                .andExpect(jsonPath("$.disclaimer.text").doesNotExist())
                .andExpect(jsonPath("$.disclaimer.disclaimerHash").doesNotExist());
    }

    /**
     * Posts the licence key and password; both go into the JSON as they are, so they must contain
     * no quote or backslash, which holds for Base64 and the passwords used here.
     */
    private static ResultActions update(MockMvc mockMvc, String key, String password) throws Exception {
        return mockMvc.perform(post("/api/2/license/set").contentType(MediaType.APPLICATION_JSON)
                .content("{\"licenseKey\": \"" + key + "\", \"password\": \"" + password + "\"}"));
    }

    /**
     * Micrometer's counter() returns the counter for this name and outcome tag, registering it at
     * zero if absent, so an outcome not seen yet reads as 0.0.
     */
    private double attempts(String outcome) {
        return meterRegistry.counter("dravanix.security.license.update.attempts", "outcome", outcome).count();
    }

    /**
     * Saves a user in the existing GROUP_EMPLOYEE group in its own transaction; callers add the
     * run suffix so the name is unique.
     */
    private User employee(String name) {
        return transactionTemplate.execute(_ -> {
            User stored = new User(name, name + "@example.org");
            stored.setPasswordHash("hash of " + name);
            stored.setLanguage("en");
            stored.addGroup(userGroupRepository.findByName("GROUP_EMPLOYEE"));
            entityManager.persist(stored);
            return stored;
        });
    }
}
