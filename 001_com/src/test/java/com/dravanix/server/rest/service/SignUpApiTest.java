/*
 * Checks the sign-up of an account that was made automatically for a delivery recipient: the test
 * stores a sender, a generated recipient and a delivery between them, creates a sign-up ticket for
 * that delivery, and posts the sign-up as an anonymous caller. The proof setting is turned on
 * during the test; its earlier value is kept in proofBefore and written back after each test, and
 * the security context is cleared then as well. The stored user is then read back, and the welcome
 * mail is polled for rather than expected at once. Last, a second identical post must be refused.
 */
package com.dravanix.server.rest.service;

import com.dravanix.LoggedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProcessTickets;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * A recipient whose account was made for a delivery signs up from that delivery, with the sign-up
 * proof the delivery's link carries, and is welcomed by mail.
 */
class SignUpApiTest extends IntegrationTest {

    /**
     * Config key of the switch that makes delivery sign-up demand the proof; restore writes its
     * earlier value back.
     */
    private static final String PROOF = "dravanix.download.signup.proof.enabled";
    private static final String PASSWORD = "Sign-up!Secret9";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DeliverySignUpProcessTickets deliverySignUpProcessTickets;
    @Autowired
    private IDeliveryRepository deliveryRepository;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;

    /**
     * Eight random characters that keep this instance's user names and addresses apart from other
     * runs.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    /**
     * The setting as found before the test changed it, written back by restore.
     */
    private Serializable proofBefore;

    @AfterEach
    void restore() {
        configManager.saveValue(PROOF, proofBefore);
        SecurityContextHolder.clearContext();
    }

    @Test
    void aDeliveryRecipientSignsUpWithTheDeliverysProofAndIsWelcomed() throws Exception {
        proofBefore = configManager.findValue(PROOF);
        configManager.saveValue(PROOF, true);
        // The guest is stored as generated with state 10, and the sender as an ordinary account
        // with state 40.
        User guest = user("guest", true);
        String deliveryUuid = delivery(user("sender", false), guest);
        // The ticket is made inside a transaction from the delivery found again by uuid; its token
        // is the proof the request carries as signupToken.
        UUID token = transactionTemplate.execute(_ -> deliverySignUpProcessTickets.create(deliveryRepository.findByUuid(deliveryUuid)));
        // The request runs as an anonymous caller, as a recipient following the delivery's link
        // would.
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        // The body asks for language de, which differs from the guest's stored en, so the
        // assertion below can tell the request changed it.
        String body = """
                {"command": {"address": "%s", "deliveryUuid": "%s", "signupToken": "%s", "password": "%s", "language": "de"}}"""
                .formatted(guest.getEmail(), deliveryUuid, token, PASSWORD);

        mockMvc.perform(post("/api/2/signup/delivery").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk());

        // The same account is updated rather than a new one made: it is no longer marked
        // generated, its state goes from 10 to 40, its language from en to de, and its hash
        // matches the password through the application's encoder.
        User signedUp = (User) userRepository.findByUuid(guest.getUuid());
        assertThat(signedUp.isAutomaticallyGenerated()).isFalse();
        assertThat(signedUp.getState()).isEqualTo(40);
        assertThat(signedUp.getLanguage()).isEqualTo("de");
        assertThat(passwordEncoder.matches(PASSWORD, signedUp.getPasswordHash())).isTrue();
        // The check runs again in a fresh transaction on each poll for up to ten seconds, matching
        // both the guest's address and the subject.
        await().atMost(Duration.ofSeconds(10)).until(() -> transactionTemplate.execute(_ -> emailNotificationRepository.findAll()
                .stream().anyMatch(mail -> mail.getToAddress().equals(guest.getEmail()) && mail.getSubject().contains("Your account has been created"))));
        // the proof is spent: the same request signs nobody up again
        // (the account is no longer pending, so the sign-up check refuses it)
        mockMvc.perform(post("/api/2/signup/delivery").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isUnauthorized());
    }

    /**
     * A delivered share with a message from the sender to the recipient.
     */
    private String delivery(User sender, User recipient) {
        // The share is stored in state 27 with one delivery in state 10 at security level 10; the
        // message is persisted first, and the share only after the delivery is in its list.
        return transactionTemplate.execute(_ -> {
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(sender.getUuid());
            share.setState(27);
            Message message = new Message("Offer " + run, "Here is the offer.");
            entityManager.persist(message);
            Delivery delivery = new Delivery();
            // Sender and recipient are found again by id, so the delivery refers to entities of
            // this transaction.
            delivery.setSender(entityManager.find(User.class, sender.getId()));
            delivery.setRecipient(entityManager.find(User.class, recipient.getId()));
            delivery.setMessage(message);
            delivery.setSecurityLevel(10);
            delivery.setLanguage("en");
            delivery.setState(10);
            share.getDeliveries().add(delivery);
            entityManager.persist(share);
            // The delivery's uuid is read inside the transaction and returned to the test.
            return delivery.getUuid();
        });
    }

    /**
     * Persists a user named name-run with a matching example.org address; a generated account gets
     * state 10 and any other state 40.
     */
    private User user(String name, boolean automaticallyGenerated) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            user.setAutomaticallyGenerated(automaticallyGenerated);
            user.setState(automaticallyGenerated ? 10 : 40);
            entityManager.persist(user);
            return user;
        });
    }
}
