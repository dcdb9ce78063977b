/*
 * Tests level-1 password protection against the full application context. Settings are written
 * through IConfigManager and UpdatePasswordProtectionConfiguration, then read back through
 * GetSendDeliveryConfigs as a sender's client would receive them. A protected delivery is stored
 * directly through JPA, with the share password hashed by the PasswordEncoder, and is then checked
 * two ways: by calling the verification service with a MockHttpSession, and by posting to the REST
 * endpoint. Every test builds its own users with the instance's random suffix, and the enabled
 * flag is switched back off after each test.
 */
package com.dravanix.secumails.domain.delivery;

import com.dravanix.LoggedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.model.ValidationErrorCode;
import com.dravanix.secumails.domain.configurations.application.UpdatePasswordProtectionConfiguration;
import com.dravanix.secumails.domain.configurations.infrastructure.dto.PasswordProtectionConfigurationDto;
import com.dravanix.secumails.domain.delivery.application.DeliveryPasswordProtectionVerificationService;
import com.dravanix.server.delivery.send.application.GetSendDeliveryConfigs;
import com.dravanix.server.delivery.send.rest.SendDeliveryConfigREST;
import com.dravanix.server.delivery.send.rest.SendDeliveryPasswordLevel1ConfigREST;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.PlaintextPassword;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * Level-1 password protection: the send-delivery settings a sender's client gets, and the check
 * of a recipient's password for a protected delivery.
 */
class DeliveryPasswordProtectionTest extends IntegrationTest {

    /**
     * Config key switched on by the first test and back off in disableProtection; the first
     * assertions of that test expect protection to be off.
     */
    private static final String ENABLED = "dravanix.delivery.level1.passwordProtection.enabled";

    @Autowired
    private GetSendDeliveryConfigs getSendDeliveryConfigs;
    @Autowired
    private UpdatePasswordProtectionConfiguration updatePasswordProtectionConfiguration;
    @Autowired
    private DeliveryPasswordProtectionVerificationService verificationService;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private WebApplicationContext context;

    /**
     * First eight characters of a random UUID, added to every username and address this instance
     * creates, so its users differ from those already in the shared database.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Runs after every test, failed ones included, so protection switched on by one test is off
     * again for the next.
     */
    @AfterEach
    void disableProtection() {
        configManager.saveValue(ENABLED, false);
    }

    /**
     * Before protection is switched on, the level-1 block reports it as disabled with no mode.
     * After the flag, the mode and a policy are stored, it carries the mode, the regex, the
     * per-language hints, and allowSecurityLevel1 is true. A policy whose regex does not compile
     * is rejected and leaves the stored one in place.
     */
    @Test
    void theSendConfigurationOffersTheConfiguredPasswordPolicy() {
        User sender = user("sender");
        assertThat(configFor(sender).getLevel1PasswordConfiguration())
                .satisfies(config -> {
                    assertThat(config.getLevel1PasswordProtectionEnabled()).isFalse();
                    assertThat(config.getLevel1PasswordProtectionMode()).isNull();
                });

        configManager.saveValue(ENABLED, true);
        configManager.saveValue("dravanix.delivery.level1.passwordProtection.mode", "MANDATORY");
        // The constructor takes the regex followed by seven hints; the second argument is the one
        // read back as the EN hint below and the last one as the HR hint.
        var stored = updatePasswordProtectionConfiguration.updateConfiguration(new PasswordProtectionConfigurationDto(
                "^.{10,}$", "Mindestens 10 Zeichen", "At least 10 characters", "Au moins 10 caractères",
                "Co najmniej 10 znaków", "Al menos 10 caracteres", "Alespoň 10 znaků", "Najmanje 10 znakova"));
        // updateConfiguration returns an Either-style value: right on success, left carrying the
        // validation errors, as the refused case reads it.
        assertThat(stored.isRight()).isTrue();

        var send = configFor(sender);
        SendDeliveryPasswordLevel1ConfigREST config = send.getLevel1PasswordConfiguration();
        assertThat(config.getLevel1PasswordProtectionEnabled()).isTrue();
        assertThat(config.getLevel1PasswordProtectionMode()).isEqualTo("MANDATORY");
        assertThat(config.getPasswordPolicyRegex()).isEqualTo("^.{10,}$");
        assertThat(config.getPasswordPolicyHintEN()).isEqualTo("At least 10 characters");
        assertThat(config.getPasswordPolicyHintHR()).isEqualTo("Najmanje 10 znakova");
        assertThat(send.getAllowSecurityLevel1()).isTrue();

        // A policy that is no regex is refused as a whole and changes nothing.
        var refused = updatePasswordProtectionConfiguration.updateConfiguration(new PasswordProtectionConfigurationDto(
                "([", "de", "en", "fr", null, null, null, null));
        // "([" has an unclosed group and class, so it does not compile as a pattern; the left's
        // text names the regex field and its error code.
        assertThat(refused.getLeft()).hasToString("regex: [IS_NOT_VALID]");
        // configFor reads the settings again in a new transaction, so this shows that the earlier
        // regex "^.{10,}$" is still the stored one.
        assertThat(configFor(sender).getLevel1PasswordConfiguration()
                .getPasswordPolicyRegex()).isEqualTo("^.{10,}$");
    }

    @Test
    void theRightPasswordUnlocksAProtectedDeliveryForTheSession() {
        String deliveryUuid = protectedDelivery("Open sesame 42");
        MockHttpSession session = new MockHttpSession();

        assertThat(verificationService.verifyPassword(deliveryUuid, "open sesame 42", session).get()).isFalse();
        assertThat(session.getAttribute(DeliveryPasswordProtectionVerificationService.VERIFIED_DELIVERIES_SESSION_ATTRIBUTE)).isNull();

        // The session attribute is a set of verified delivery UUIDs; after one success it is
        // exactly {deliveryUuid}.
        assertThat(verificationService.verifyPassword(deliveryUuid, "Open sesame 42", session).get()).isTrue();
        assertThat(session.getAttribute(DeliveryPasswordProtectionVerificationService.VERIFIED_DELIVERIES_SESSION_ATTRIBUTE))
                .isEqualTo(Set.of(deliveryUuid));

        // A blank password counts as empty rather than wrong, so it gives IS_EMPTY and not
        // right(false).
        assertThat(verificationService.verifyPassword(deliveryUuid, " ", session).getLeft().getErrorCode())
                .isEqualTo(ValidationErrorCode.IS_EMPTY);
        // 201 characters is over the length limit, so verification stops with EXCEEDS_MAXIMUM.
        assertThat(verificationService.verifyPassword(deliveryUuid, "x".repeat(201), session).getLeft().getErrorCode())
                .isEqualTo(ValidationErrorCode.EXCEEDS_MAXIMUM);
        // A delivery UUID that is not stored gives DOES_NOT_EXIST, even with a password that fits
        // the real delivery.
        assertThat(verificationService.verifyPassword(UUID.randomUUID().toString(), "Open sesame 42", session).getLeft()
                .getErrorCode()).isEqualTo(ValidationErrorCode.DOES_NOT_EXIST);
    }

    @Test
    void thePasswordEndpointAnswersWhetherThePasswordFitsAndLimitsTheTriesPerDelivery() throws Exception {
        String deliveryUuid = protectedDelivery("Open sesame 42");
        LoggedIn.anonymously();
        MockMvc mockMvc = LoggedIn.mockMvc(context);

        mockMvc.perform(verify(deliveryUuid, "open sesame 42")).andExpect(status().isOk()).andExpect(content().string("false"));
        mockMvc.perform(verify(deliveryUuid, "Open sesame 42")).andExpect(status().isOk()).andExpect(content().string("true"));
        // five tries per delivery (test settings): the sixth is refused before the password is checked
        for (int i = 0; i < 3; i++) {
            // These are tries three to five, after the wrong and the right try above.
            mockMvc.perform(verify(deliveryUuid, "wrong")).andExpect(status().isOk());
        }
        // Sixth try: refused with 429 although the password is correct, because the two earlier
        // tries count towards the limit as well, including the successful one.
        mockMvc.perform(verify(deliveryUuid, "Open sesame 42")).andExpect(status().isTooManyRequests());
    }

    /**
     * The JSON body is built by concatenation with no escaping, so a password used here must not
     * contain quotes or backslashes.
     */
    private static MockHttpServletRequestBuilder verify(String deliveryUuid, String password) {
        return post("/api/2/delivery/password-verify/" + deliveryUuid).contentType(MediaType.APPLICATION_JSON)
                .content("{\"password\":\"" + password + "\"}");
    }

    /**
     * In one transaction, persists a share with a hashed password and one delivery, at security
     * level 0, from a new sender to a new recipient. Returns the delivery's UUID, not the share's,
     * because that is what verifyPassword and the endpoint take.
     */
    private String protectedDelivery(String password) {
        User sender = user("sender");
        User recipient = user("recipient");
        return transactionTemplate.execute(_ -> {
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 0, 0L);
            share.setCreatedBy(sender.getUuid());
            share.setState(27);
            // from(...).get() takes the valid plaintext; setPassword stores its hash made by the
            // same encoder the application uses, so the verification compares against it.
            share.setPassword(PlaintextPassword.from(password, "").get(), passwordEncoder);
            Delivery delivery = new Delivery();
            // The users were saved in an earlier transaction; find loads copies managed by this
            // one before the delivery refers to them.
            delivery.setSender(entityManager.find(User.class, sender.getId()));
            delivery.setRecipient(entityManager.find(User.class, recipient.getId()));
            delivery.setSecurityLevel(0);
            delivery.setLanguage("en");
            share.getDeliveries().add(delivery);
            entityManager.persist(share);
            return delivery.getUuid();
        });
    }

    /**
     * Saves a user named "<name>-<run>" with an address at example.org; only the password hash
     * text and the language are set beyond the name.
     */
    private User user(String name) {
        User user = new User(name + "-" + run, name + "-" + run + "@example.org");
        user.setPasswordHash("hash of " + name);
        user.setLanguage("en");
        return userRepository.save(user);
    }

    /**
     * Loads the user again by UUID inside a transaction so the service reads its settings with an
     * entity managed by that transaction; each call reflects the current config values.
     */
    private SendDeliveryConfigREST configFor(User user) {
        return transactionTemplate.execute(
                _ -> getSendDeliveryConfigs.getSendDeliveryConfigForDeliveries(userRepository.findByUuid(user.getUuid())));
    }
}
