/*
 * Tests two recipient-facing flows against the full application context. A sign-up proof request
 * posted to the REST endpoint puts a copy of the new-delivery mail in the outgoing store,
 * throttled by a configurable rate-limit capacity. A sender's withdrawal through
 * WithdrawDeliveryService removes the delivery from the recipient's inbox query and adds a row to
 * AUDITEVENT. Users, deliveries, messages and file nodes are written directly through JPA in one
 * transaction. Mails are counted from IEmailNotificationRepository and polled with Awaitility,
 * since they appear only after the request has returned.
 */
package com.dravanix.secumails.domain.delivery;

import com.dravanix.LoggedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.secumails.domain.delivery.application.WithdrawDeliveryResult;
import com.dravanix.secumails.domain.delivery.application.WithdrawDeliveryService;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * What a recipient sees of a delivery: the new-delivery mail sent again as sign-up proof (once per
 * limit), and a delivery its sender withdrew leaving the inbox, with the step in the audit trail.
 */
class DeliverySignUpProofAndWithdrawTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private WithdrawDeliveryService withdrawDeliveryService;
    @Autowired
    private IDeliveryShareRepository deliveryShareRepository;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IConfigManager configManager;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * First eight characters of a random UUID, added to usernames, addresses and the message
     * subject so this instance's data does not clash with rows already present.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Restores both settings changed by the sign-up test (proof off, capacity 5) and clears the
     * thread's security context, so the anonymous authentication set in that test does not carry
     * into later tests on the same thread.
     */
    @AfterEach
    void restore() {
        configManager.saveValue("dravanix.download.signup.proof.enabled", false);
        configManager.saveValue("dravanix.ratelimit.deliverysignupproof.capacity", 5L);
        SecurityContextHolder.clearContext();
    }

    @Test
    void aSignUpProofRequestQueuesTheNewDeliveryMailOncePerLimit() throws Exception {
        configManager.saveValue("dravanix.download.signup.proof.enabled", true);
        configManager.saveValue("dravanix.ratelimit.deliverysignupproof.capacity", 1L);
        User guest = user("guest", true);
        String deliveryUuid = delivery(user("sender", false), guest, 20);
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        // The requests that follow run with an anonymous authentication on the test thread's
        // security context.
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key", "anonymousUser",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        // The address is sent in upper case, yet the mail is found under the stored lower-case
        // address, so the request matches the address without regard to case.
        String body = "{\"command\": {\"deliveryUuid\": \"" + deliveryUuid + "\", \"address\": \"" + guest.getAddress().toUpperCase() + "\"}}";

        mockMvc.perform(post("/api/2/signup/delivery/proof").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isAccepted());
        // Waits at most ten seconds for exactly one mail to the guest's address.
        await().atMost(Duration.ofSeconds(10)).until(() -> mailsTo(guest) == 1);
        String content = transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(guest.getAddress())).findFirst().orElseThrow().getContent());
        // With sign-up proof on, the link carries the sign-up token.
        assertThat(content).contains("Here is the offer.").containsPattern("/download/" + deliveryUuid + "/[0-9a-f-]{36}\"");

        // The second request within the limit is accepted but sends nothing.
        mockMvc.perform(post("/api/2/signup/delivery/proof").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isAccepted());
        // during(2s) requires the count to stay at 1 for two whole seconds within at most five, so
        // a second mail arriving late fails the test instead of slipping by.
        await().during(Duration.ofSeconds(2)).atMost(Duration.ofSeconds(5)).until(() -> mailsTo(guest) == 1);
    }

    @Test
    void aWithdrawnDeliveryLeavesTheRecipientsInboxAndIsAudited() {
        User sender = user("sender", false);
        User recipient = user("recipient", false);
        delivery(sender, recipient, 10);
        // The recipient is new, so the inbox holds only this share; inbox returns share UUIDs, and
        // withdraw is called with the share's UUID.
        String shareUuid = inbox(recipient).getFirst();
        // Highest audit id before the test acts, or 0 through COALESCE when the table is empty;
        // the later query reads only rows above it, so earlier events don't count.
        long lastEvent = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Long.class);

        assertThat(withdrawDeliveryService.withdraw(recipient, shareUuid)).isInstanceOf(WithdrawDeliveryResult.NotOwner.class);
        assertThat(withdrawDeliveryService.withdraw(sender, UUID.randomUUID().toString())).isInstanceOf(WithdrawDeliveryResult.NotFound.class);
        assertThat(inbox(recipient)).containsExactly(shareUuid);

        assertThat(withdrawDeliveryService.withdraw(sender, shareUuid)).isInstanceOf(WithdrawDeliveryResult.Success.class);
        assertThat(inbox(recipient)).isEmpty();
        // singleElement fails if no withdrawal event was written or if more than one was written
        // after lastEvent.
        assertThat(jdbcTemplate.queryForList("SELECT DETAILS FROM AUDITEVENT WHERE ID > ? AND EVENTTYPE = 'DELIVERY_WITHDRAWN'",
                String.class, lastEvent)).singleElement().asString().contains(shareUuid);
    }

    /**
     * Share UUIDs returned by the repository's inbox query for the recipient's address, with the
     * fixed state arguments 20 and 0 and no paging.
     */
    private List<String> inbox(User recipient) {
        return transactionTemplate.execute(_ -> deliveryShareRepository
                .findAllByRecipientAddressAndDeliveryStateAndDeliveryShareState(recipient.getAddress(), 20, 0, Pageable.unpaged())
                .stream().map(IDeliveryShare::getUuid).toList());
    }

    /**
     * Counts all stored notifications whose to-address equals the user's address exactly; each
     * poll runs in its own transaction.
     */
    private long mailsTo(User user) {
        return transactionTemplate.execute(_ -> emailNotificationRepository.findAll().stream()
                .filter(mail -> mail.getToAddress().equals(user.getAddress())).count());
    }

    /**
     * A share of the level with one file, delivered (notified) from the sender to the recipient.
     */
    private String delivery(User sender, User recipient, int securityLevel) {
        return transactionTemplate.execute(_ -> {
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), securityLevel, 0L);
            share.setCreatedBy(sender.getUuid());
            share.setState(27);
            // The message is persisted before the delivery that refers to it.
            Message message = new Message("Offer " + run, "Here is the offer.");
            entityManager.persist(message);
            Delivery delivery = new Delivery();
            delivery.setSender(entityManager.find(User.class, sender.getId()));
            delivery.setRecipient(entityManager.find(User.class, recipient.getId()));
            delivery.setMessage(message);
            delivery.setSecurityLevel(securityLevel);
            delivery.setLanguage("en");
            delivery.setState(10);
            share.getDeliveries().add(delivery);
            entityManager.persist(share);
            // Sends the share's insert to the database so that its id is available for the file
            // node built next.
            entityManager.flush();
            // One file of 1234 bytes with the current time, tied to the share both by its id and
            // by its UUID as parent.
            FileNode file = new FileNode("offer.pdf", 1234L, System.currentTimeMillis());
            file.setShareId(share.getId());
            file.setParentUuid(share.getUuid());
            file.setState(3);
            entityManager.persist(file);
            return delivery.getUuid();
        });
    }

    /**
     * Automatically generated users get no first or last name; the others are named "Sam" plus the
     * given name.
     */
    private User user(String name, boolean automaticallyGenerated) {
        User user = new User(name + "-" + run, name + "-" + run + "@example.org");
        user.setPasswordHash("hash of " + name);
        user.setFirstName(automaticallyGenerated ? null : "Sam");
        user.setLastName(automaticallyGenerated ? null : name);
        user.setLanguage("en");
        user.setAutomaticallyGenerated(automaticallyGenerated);
        return userRepository.save(user);
    }
}
