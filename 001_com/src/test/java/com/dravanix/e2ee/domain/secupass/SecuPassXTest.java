/*
 * Covers the key material update endpoint and the administrator reset, both run on stored users.
 * userWithSecuPassX persists a user with a key pair, a salt and a version-two private key, then
 * inserts a SECUPASSENTITY row holding the version-three key. Updates are posted through MockMvc
 * as the logged-in user, and results are read back from the tables and the user repository. The
 * reset test logs in an administrator and turns the admin reset setting on for its duration,
 * putting the earlier value back in a finally block.
 */
package com.dravanix.e2ee.domain.secupass;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.e2ee.domain.secupass.application.ResetSecuPassXService;
import com.dravanix.e2ee.domain.secupass.model.SecuPassDomainErrorCode;
import com.dravanix.exception.CryptoRuntimeException;
import com.dravanix.server.manager.encryption.IEncryptionManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * SecuPass X: a user replaces its key material, confirmed by the account password and refused
 * while a change lock is held, and keeps the older clients from locking a new key; an
 * administrator resets it.
 */
class SecuPassXTest extends IntegrationTest {

    /**
     * Account password of every test user; a complete update must send it to be accepted.
     */
    private static final String PASSWORD = "Account-password-1";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private ResetSecuPassXService resetSecuPassXService;
    @Autowired
    private IEncryptionManager encryptionManager;
    @Autowired
    private IConfigManager configManager;

    private static final String ADMIN_RESET = "dravanix.secupass.admin.reset.enabled";

    /**
     * Random suffix for usernames, emails and group names so users from different tests or runs do
     * not collide.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        // update() and the reset test log users in on the test thread; clearing here stops a login
        // from leaking into the next test.
        SecurityContextHolder.clearContext();
    }

    @Test
    void theKeyMaterialIsReplacedWithAllFieldsAndTheAccountPasswordUnlessAChangeLockIsHeld() throws Exception {
        User owner = userWithSecuPassX("owner", false);
        User locked = userWithSecuPassX("locked", true);
        // Highest audit id before the calls (0 on an empty table); counting rows above it isolates
        // audit events written during this test.
        long auditedBefore = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Long.class);

        // The owner is unlocked and sends the right password, so this 400 comes from the missing
        // version-two key and salt alone.
        update(owner, """
                {"encryptedPrivateKeyV3": "v3-new", "accountPassword": "%s"}""".formatted(PASSWORD))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$").value("required.parameter.missing"));
        // The locked user sends a complete body with the right password, so the 403 is due only to
        // the change lock.
        update(locked, body(PASSWORD)).andExpect(status().isForbidden()).andExpect(jsonPath("$").value("secupass.change.locked"));
        // A complete body with a wrong password gives 403 password.not.validated.
        update(owner, body("not the password")).andExpect(status().isForbidden()).andExpect(jsonPath("$").value("password.not.validated"));
        update(owner, body(PASSWORD)).andExpect(status().isOk());

        // The new version-three key lands in SECUPASSENTITY, while the version-two key and salt
        // land on the user.
        assertThat(jdbcTemplate.queryForObject("SELECT ENCRYPTEDPRIVATEKEY FROM SECUPASSENTITY WHERE USERUUID = ?", String.class,
                owner.getUuid())).isEqualTo("v3-new");
        User changed = transactionTemplate.execute(_ -> (User) userRepository.findByUuid(owner.getUuid()));
        assertThat(changed.getPrivateKey()).isEqualTo("v2-new");
        assertThat(changed.getSecuPassGenerationSalt()).isEqualTo("salt-new");
        // Exactly one audit event since the mark mentions the owner's email, even though the owner
        // also made a refused attempt.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM AUDITEVENT WHERE ID > ? AND DETAILS LIKE ?", Long.class,
                auditedBefore, "%" + owner.getEmail() + "%")).isEqualTo(1);
        // A user with SecuPass X may not lock a new public key of the older clients.
        assertThatThrownBy(() -> encryptionManager.lockPublicKeyForLoggedInUser("another public key"))
                .isInstanceOf(CryptoRuntimeException.class);
    }

    @Test
    void resettingASecuPassXClearsTheKeyPairAndAVersionTwoSecuPassIsResetInstead() {
        User owner = userWithSecuPassX("reset", false);
        User versionTwo = userWithSecuPassX("v2", false);
        // Deleting the SECUPASSENTITY row leaves this user with only the version-two key on the
        // user record.
        transactionTemplate.executeWithoutResult(_ -> jdbcTemplate.update("DELETE FROM SECUPASSENTITY WHERE USERUUID = ?", versionTwo.getUuid()));
        // a user administrator resets, while the setting lets administrators do so
        User admin = userWithSecuPassX("resetter", false);
        // The admin joins the existing GROUP_ADMIN group, looked up by name; getSingleResult fails
        // if there is none or more than one.
        transactionTemplate.executeWithoutResult(_ -> entityManager.find(User.class, admin.getId()).addGroup(
                entityManager.createQuery("select g from UserGroup g where g.name = 'GROUP_ADMIN'", UserGroup.class).getSingleResult()));
        LoggedIn.as(admin, List.of("ROLE_ADMIN", "ROLE_USER_ADMIN", "config.group.secupass"));
        // The current value is kept so the finally can restore it, since saved config values
        // outlast the test.
        Serializable resetEnabled = configManager.findValue(ADMIN_RESET);
        configManager.saveValue(ADMIN_RESET, true);
        try {
            resetAsAdministrator(owner, versionTwo);
        } finally {
            configManager.saveValue(ADMIN_RESET, resetEnabled);
        }
    }

    private void resetAsAdministrator(User owner, User versionTwo) {
        // The first reset returns the removed entity, still holding the v3 key, and deletes its
        // row; the user then has end-to-end encryption off and no private key.
        assertThat(resetSecuPassXService.resetSecuPasses(owner.getUuid()).get()).hasValueSatisfying(
                secuPassX -> assertThat(secuPassX.getEncryptedPrivateKeyV3()).isEqualTo("v3"));
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SECUPASSENTITY WHERE USERUUID = ?", Long.class, owner.getUuid())).isZero();
        transactionTemplate.executeWithoutResult(_ -> {
            User reset = (User) userRepository.findByUuid(owner.getUuid());
            assertThat(reset.isE2eEnabled()).isFalse();
            assertThat(reset.isPrivateKeyAssigned()).isFalse();
        });
        // Resetting the same user again finds nothing left and reports SECU_PASS_V2_NOT_FOUND.
        assertThat(resetSecuPassXService.resetSecuPasses(owner.getUuid()).getLeft().getReason())
                .isEqualTo(SecuPassDomainErrorCode.SECU_PASS_V2_NOT_FOUND);
        // For a user with only the version-two key, the reset succeeds with an empty result.
        assertThat(resetSecuPassXService.resetSecuPasses(versionTwo.getUuid()).get()).isEmpty();
        // a uuid of nobody is refused before the service looks at it
        assertThatThrownBy(() -> resetSecuPassXService.resetSecuPasses("no uuid")).isInstanceOf(AccessDeniedException.class);
    }

    private ResultActions update(User user, String body) throws Exception {
        // Logs the user in with only the secupass config group authority, then builds MockMvc over
        // the context so the post runs as that user.
        LoggedIn.as(user, List.of("config.group.secupass"));
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        return mockMvc.perform(post("/api/2/secupassx/update-secupass").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private static String body(String accountPassword) {
        // Carries all three key fields the endpoint requires; only the account password varies
        // between calls.
        return """
                {"encryptedPrivateKeyV3": "v3-new", "encryptedPrivateKeyV2": "v2-new",
                 "encryptedPrivateKeyV2Salt": "salt-new", "accountPassword": "%s"}""".formatted(accountPassword);
    }

    /**
     * A user with a key pair and both versions of the encrypted private key, as a SecuPass X
     * registration leaves them.
     */
    private User userWithSecuPassX(String name, boolean changeLocked) {
        User user = transactionTemplate.execute(_ -> {
            User created = new User(name + "-" + run, name + "-" + run + "@example.org");
            created.setPasswordHash(passwordEncoder.encode(PASSWORD));
            created.setLanguage("en");
            // Any exception from setting the keys is rethrown unchecked so it can leave the
            // transaction lambda and fail the test.
            try {
                created.setPublicKey("public key of " + name);
                created.setPrivateKey("v2");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            created.setSecuPassGenerationSalt("salt");
            created.setE2eEnabled(true);
            // A locked user gets its own group with the change-lock property set to true,
            // persisted before the user that joins it.
            if (changeLocked) {
                UserGroup group = new UserGroup("secupass-locked-" + run);
                group.addProperty("dravanix.secupass.change.locked", Boolean.TRUE);
                entityManager.persist(group);
                created.addGroup(group);
            }
            entityManager.persist(created);
            return created;
        });
        // The version-three row is inserted after the user's transaction has committed, keyed by
        // the user's uuid string.
        transactionTemplate.executeWithoutResult(_ ->
                jdbcTemplate.update("INSERT INTO SECUPASSENTITY (USERUUID, ENCRYPTEDPRIVATEKEY) VALUES (?, 'v3')", user.getUuid()));
        return user;
    }
}
