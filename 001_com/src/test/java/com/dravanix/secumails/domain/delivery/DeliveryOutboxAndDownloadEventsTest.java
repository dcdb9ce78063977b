/*
 * Covers the sender's delivery outbox and what happens around downloads. The tests check paging,
 * filtering and search in the outbox, along with each recipient's downloaded flag. They check
 * deleting one recipient's delivery from the inbox and deleting the whole share from the outbox.
 * They check that consuming a delivery twice is recorded once and that a finished download is
 * audited. They also check the peer events a forwarded delivery sends (download started,
 * downloaded, SecuPass reset) and how a download reported by a peer is recorded and mailed to the
 * sender. The helpers build users, shares with one delivery per recipient and a file, and download
 * tickets, each in its own committed transaction, and read the DELIVERY_EVENT rows of a delivery
 * as "type origin email" strings.
 */
package com.dravanix.secumails.domain.delivery;

import com.dravanix.LoggedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.IntegrationTest;
import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.model.DeliveryInteractionState;
import com.dravanix.secumails.domain.delivery.application.DeleteDeliveryFromInbox;
import com.dravanix.secumails.domain.delivery.application.DeleteDeliveryFromOutbox;
import com.dravanix.secumails.domain.delivery.application.MarkDeliveryConsumed;
import com.dravanix.secumails.domain.download.application.AuditDeliveryDownload;
import com.dravanix.secumails.domain.download.application.DownloadFinishedEventListener;
import com.dravanix.secumails.domain.download.model.DownloadType;
import com.dravanix.secumails.domain.protocol.infrastructure.PublishDownloadStartedPeerEvent;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.event.DownloadFinishedServerEvent;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.user.domain.user.model.UserSecuPassReset;
import com.dravanix.server.model.DeliveryShareExtension;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.model.transfer.DownloadTicket;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.transfer.ticket.DownloadTicketFactory;
import com.dravanix.stubs.trustnetwork.PeerServerStandIn;
import com.dravanix.trust_networks.domain.peer.infrastructure.NetworkPeerDatabaseEntity;
import com.dravanix.trust_networks.domain.peer.infrastructure.NetworkPeerRepository;
import com.dravanix.trust_networks.peer_event.PeerEventPayload;

import jakarta.persistence.EntityManager;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The sender's outbox with each recipient's download state, deleting from the inbox and the
 * outbox, marking a delivery consumed with its download audited, and the events a forwarded
 * delivery sends to its peer server: downloads, and its sender's SecuPass reset.
 */
class DeliveryOutboxAndDownloadEventsTest extends IntegrationTest {

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private MarkDeliveryConsumed markDeliveryConsumed;
    @Autowired
    private DeleteDeliveryFromInbox deleteDeliveryFromInbox;
    @Autowired
    private DeleteDeliveryFromOutbox deleteDeliveryFromOutbox;
    @Autowired
    private AuditDeliveryDownload auditDeliveryDownload;
    @Autowired
    private PublishDownloadStartedPeerEvent publishDownloadStartedPeerEvent;
    @Autowired
    private DownloadFinishedEventListener downloadFinishedEventListener;
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @Autowired
    private NetworkPeerRepository networkPeerRepository;
    @Autowired
    private IDeliveryRepository deliveryRepository;
    @Autowired
    private IDeliveryShareRepository deliveryShareRepository;
    @Autowired
    private IDownloadTicketRepository downloadTicketRepository;
    @Autowired
    private DownloadTicketFactory downloadTicketFactory;
    @Autowired
    private IEmailNotificationRepository emailNotificationRepository;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Eight random characters appended to names and subjects, so that searches and lookups match
     * only this test's data.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void theOutboxListsTheSendersDeliveriesPagedAndFilteredWithEachRecipientsDownloadState() throws Exception {
        User sender = user("sender");
        User first = user("first");
        User second = user("second");
        // The contract (created at 1000) goes to both recipients, and the invoice (created at
        // 2000) goes to the first only.
        String contract = share(sender, "Contract " + run, 1000L, first, second).getUuid();
        String invoice = share(sender, "Invoice " + run, 2000L, first).getUuid();
        String invoiceDelivery = deliveryOf(invoice, first);
        // The first recipient consumes the invoice, so the invoice reads downloaded for them and
        // the contract stays not downloaded for both.
        transactionTemplate.executeWithoutResult(_ -> markDeliveryConsumed.markConsumed(
                deliveryRepository.findByUuid(invoiceDelivery), entityManager.find(User.class, first.getId())));
        logIn(sender);
        // The same MockMvc is reused after logIn(first) below, and the results differ, so each
        // request runs as whoever is in the SecurityContextHolder at that moment.
        MockMvc mockMvc = LoggedIn.mockMvc(context);

        // The newer share comes first, because the invoice's createdDate of 2000 is greater than
        // the contract's 1000.
        mockMvc.perform(get("/api/2/delivery/outbox"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.deliveries[*].deliveryShareUuid", contains(invoice, contract)))
                .andExpect(jsonPath("$.deliveries[0].recipients[*].downloaded", contains(true)))
                .andExpect(jsonPath("$.deliveries[1].recipients[*].downloaded", contains(false, false)))
                .andExpect(jsonPath("$.page.totalElements").value(2));
        // NOT_DOWNLOADED keeps only the contract, since the invoice's only recipient has consumed
        // it.
        mockMvc.perform(get("/api/2/delivery/outbox").param("stateFilter", "NOT_DOWNLOADED"))
                .andExpect(jsonPath("$.deliveries[*].deliveryShareUuid", contains(contract)));
        // The search is in lowercase while the subject is "Invoice …", so matching the subject
        // ignores case.
        mockMvc.perform(get("/api/2/delivery/outbox").param("searchTerm", "invoice " + run))
                .andExpect(jsonPath("$.deliveries[*].deliveryShareUuid", contains(invoice)));
        // Searching by the second recipient's address finds only the contract, the one share sent
        // to them.
        mockMvc.perform(get("/api/2/delivery/outbox").param("searchTerm", second.getAddress()))
                .andExpect(jsonPath("$.deliveries[*].deliveryShareUuid", contains(contract)));
        // Wildcards in the term are taken literally.
        mockMvc.perform(get("/api/2/delivery/outbox").param("searchTerm", "%"))
                .andExpect(jsonPath("$.deliveries", hasSize(0)));
        // Page 1 with size 1 returns the second entry, so pages count from 0; two shares give two
        // pages.
        mockMvc.perform(get("/api/2/delivery/outbox").param("pageSize", "1").param("page", "1"))
                .andExpect(jsonPath("$.deliveries[*].deliveryShareUuid", contains(contract)))
                .andExpect(jsonPath("$.page.totalPages").value(2));
        mockMvc.perform(get("/api/2/delivery/outbox/" + invoice))
                .andExpect(jsonPath("$.delivery.subject").value("Invoice " + run));

        // 201 is one over the upper limit of 200, so it is answered 400 with the range in the
        // message.
        mockMvc.perform(get("/api/2/delivery/outbox").param("pageSize", "201")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.message").value("The page size must be between 1 and 200"));

        // Another sender sees none of it.
        logIn(first);
        mockMvc.perform(get("/api/2/delivery/outbox")).andExpect(jsonPath("$.deliveries", hasSize(0)));
        // Someone else's share is answered 400 with delivery_not_found rather than its content.
        mockMvc.perform(get("/api/2/delivery/outbox/" + invoice)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.error").value("IllegalArgumentException"))
                .andExpect(jsonPath("$.error.message").value("delivery_not_found"));
    }

    @Test
    void aRecipientDeletesOnlyItsDeliveryFromTheInboxAndTheSenderTheWholeShareFromTheOutbox() {
        User sender = user("outboxer");
        User keeping = user("keeping");
        User deleting = user("deleting");
        String share = share(sender, "Memo " + run, 3000L, keeping, deleting).getUuid();
        // Only the deleting recipient's delivery of the shared memo is removed below.
        String deleted = deliveryOf(share, deleting);

        // A recipient who does not own the delivery gets an IllegalStateException when deleting
        // it.
        assertThatThrownBy(() -> transactionTemplate.executeWithoutResult(
                _ -> deleteDeliveryFromInbox.deleteDelivery(entityManager.find(User.class, keeping.getId()), deleted)))
                .isInstanceOf(IllegalStateException.class);
        transactionTemplate.executeWithoutResult(
                _ -> deleteDeliveryFromInbox.deleteDelivery(entityManager.find(User.class, deleting.getId()), deleted));

        transactionTemplate.executeWithoutResult(_ -> {
            // The deleted delivery moves to state 60, the other recipient's delivery stays at 10,
            // and the share remains.
            assertThat(deliveryRepository.findByUuid(deleted).getState()).isEqualTo(60);
            assertThat(deliveryRepository.findByUuid(deliveryOf(share, keeping)).getState()).isEqualTo(10);
            assertThat(deliveryShareRepository.findByUuid(share)).isNotNull();
        });
        // The sender deletes the share for all its recipients.
        transactionTemplate.executeWithoutResult(
                _ -> deleteDeliveryFromOutbox.deleteForAll(entityManager.find(User.class, sender.getId()), share));
        // Read in a fresh transaction, after the deletion has committed.
        IDeliveryShare gone = transactionTemplate.execute(_ -> deliveryShareRepository.findByUuid(share));
        assertThat(gone).isNull();
    }

    @Test
    void theLastDownloadMarksTheDeliveryConsumedOnceAndIsAudited() {
        User sender = user("sender");
        User recipient = user("recipient");
        DeliveryShare share = share(sender, "Report " + run, 1000L, recipient);
        String deliveryUuid = deliveryOf(share.getUuid(), recipient);
        DownloadTicket ticket = ticket(recipient, share, deliveryUuid);
        // COALESCE returns 0 on an empty table, so only audit rows written after this point are
        // counted below.
        long lastAudit = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(ID), 0) FROM AUDITEVENT", Long.class);

        auditDeliveryDownload.downloadFinished(DownloadType.ZIP, ticket);
        // Marking consumed twice must still leave a single CONSUMED event.
        for (int i = 0; i < 2; i++) {
            transactionTemplate.executeWithoutResult(_ -> markDeliveryConsumed.markConsumed(
                    deliveryRepository.findByUuid(deliveryUuid), entityManager.find(User.class, recipient.getId())));
        }

        assertThat(deliveryRepository.findByUuid(deliveryUuid).getInteractionState()).isEqualTo(DeliveryInteractionState.CONSUMED);
        assertThat(events(deliveryUuid)).containsExactly("CONSUMED LOCAL " + recipient.getAddress());
        assertThat(jdbcTemplate.queryForList("SELECT DETAILS FROM AUDITEVENT WHERE ID > ? AND EVENTTYPE = 'DOWNLOAD_FINISHED'",
                String.class, lastAudit)).singleElement().asString().contains(share.getUuid(), "ZIP");
    }

    @Test
    void downloadsOfAForwardedDeliveryAreReportedToItsPeerAndAPeersDownloadIsMailedToTheSender() throws Exception {
        User mirror = user("peer-mirror");
        User recipient = user("recipient");
        // The user called mirror owns the share on this side and is later linked to the peer
        // record.
        DeliveryShare share = share(mirror, "Forwarded " + run, 1000L, recipient);
        String deliveryUuid = deliveryOf(share.getUuid(), recipient);
        UUID originShare = UUID.randomUUID();
        // The extension marks the share as forwarded and keeps the originator's share UUID, which
        // the peer events carry instead of the local share UUID.
        transactionTemplate.executeWithoutResult(_ -> {
            DeliveryShareExtension extension = new DeliveryShareExtension();
            extension.setDeliveryShare(entityManager.find(DeliveryShare.class, share.getId()));
            extension.setForwardedDelivery(true);
            extension.setOriginatorSourceSystemShareUuid(originShare.toString());
            entityManager.persist(extension);
        });
        DownloadTicket ticket = ticket(recipient, share, deliveryUuid);

        try (PeerServerStandIn peer = PeerServerStandIn.start(0)) {
            networkPeerRepository.save(new NetworkPeerDatabaseEntity(UUID.randomUUID(), peer.getUrl(), "token-" + run, mirror.getUuid()));
            transactionTemplate.executeWithoutResult(_ -> publishDownloadStartedPeerEvent.publishIfForwarded(
                    deliveryShareRepository.findByUuid(share.getUuid()), deliveryUuid, "192.0.2.7", recipient.getUuid(), recipient.getAddress()));
            // The download managers publish it inside the committing transaction.
            transactionTemplate.executeWithoutResult(_ -> eventPublisher.publishEvent(new DownloadFinishedServerEvent(null,
                    ticket.getUuid(), recipient.getAddress(), UUID.fromString(recipient.getUuid()))));

            // Waits up to 10 s for both events; the first must be the start and the second the
            // finished download.
            List<PeerServerStandIn.ReceivedEvent> received = peer.awaitEvents(2, Duration.ofSeconds(10));
            assertThat(received).hasSize(2).allMatch(event -> event.token().equals("token-" + run));
            assertThat(received.get(0).body()).contains("\"DeliveryDownloadStarted\"", originShare.toString(), deliveryUuid, "192.0.2.7");
            assertThat(received.get(1).body()).contains("\"DeliveryDownloaded\"", originShare.toString(), recipient.getAddress());
        }
        // A forwarded delivery still records its local download once.
        assertThat(events(deliveryUuid)).containsExactly("DOWNLOADED LOCAL " + recipient.getAddress());

        // On the sending side: the peer reports the download of the delivery forwarded to it.
        User sender = user("sender");
        // With no recipients, the share gets no deliveries; the remote delivery is added by hand
        // below.
        DeliveryShare sent = share(sender, "Sent " + run, 1000L);
        UUID remoteDelivery = UUID.randomUUID();
        String forwarded = transactionTemplate.execute(_ -> {
            Delivery delivery = new Delivery();
            delivery.setSender(entityManager.find(User.class, sender.getId()));
            delivery.setRemoteRecipientEmail("someone-" + run + "@peer.example.org");
            delivery.setRemoteDeliveryUuid(remoteDelivery);
            delivery.setMessage(message("Sent " + run));
            delivery.setLanguage("en");
            delivery.setState(10);
            // The delivery is added to the managed share's delivery list rather than persisted
            // directly.
            entityManager.find(DeliveryShare.class, sent.getId()).getDeliveries().add(delivery);
            return delivery.getUuid();
        });
        // The payload links the local share, the remote delivery UUID stored above and the local
        // delivery, and names the remote recipient who downloaded.
        downloadFinishedEventListener.onPeerDeliveryDownloaded(UniformPreciseTime.now(), new PeerEventPayload.DeliveryDownloaded(
                UUID.fromString(sent.getUuid()), remoteDelivery, UUID.fromString(forwarded), UUID.randomUUID(),
                "someone-" + run + "@peer.example.org", "http://127.0.0.1:1"));

        // The peer's report is recorded as a REMOTE download under the remote recipient's address.
        assertThat(events(forwarded)).containsExactly("DOWNLOADED REMOTE someone-" + run + "@peer.example.org");
        // The notification mail to the sender is polled for up to 10 s, and exactly one must
        // appear.
        await().atMost(Duration.ofSeconds(10)).until(() -> transactionTemplate.execute(_ -> emailNotificationRepository.findAll()
                .stream().filter(mail -> mail.getToAddress().equals(sender.getAddress())).count()) == 1);
    }

    private List<String> events(String deliveryUuid) {
        // DELIVERY_UUID is compared as binary, so the text UUID is converted with UUID_TO_BIN;
        // each row reads as type, origin and email separated by spaces.
        return jdbcTemplate.queryForList("SELECT CONCAT(EVENT_TYPE, ' ', ORIGIN, ' ', USER_EMAIL) FROM DELIVERY_EVENT"
                + " WHERE DELIVERY_UUID = UUID_TO_BIN(?)", String.class, deliveryUuid);
    }

    @Test
    void aSendersSecuPassResetInvalidatesItsForwardedEncryptedDeliveriesAndTellsTheirPeer() throws Exception {
        User sender = user("resetting");
        DeliveryShare sent = share(sender, "Encrypted " + run, 1000L);
        UUID peerId = UUID.randomUUID();
        try (PeerServerStandIn peer = PeerServerStandIn.start(0)) {
            // A peer without a local user yet: publishing creates it.
            networkPeerRepository.save(new NetworkPeerDatabaseEntity(peerId, peer.getUrl(), "token-" + run, null));
            // The delivery names the peer by UUID and carries security level 20; after the reset,
            // its state is expected to move from 10 to 45.
            String forwarded = transactionTemplate.execute(_ -> {
                Delivery delivery = new Delivery();
                delivery.setSender(entityManager.find(User.class, sender.getId()));
                delivery.setRemoteRecipientEmail("someone-" + run + "@peer.example.org");
                delivery.setPeerUuid(peerId);
                delivery.setSecurityLevel(20);
                delivery.setMessage(message("Encrypted " + run));
                delivery.setLanguage("en");
                delivery.setState(10);
                entityManager.find(DeliveryShare.class, sent.getId()).getDeliveries().add(delivery);
                return delivery.getUuid();
            });

            // The reset event is published outside any transaction started by the test.
            eventPublisher.publishEvent(UserSecuPassReset.from(UUID.fromString(sender.getUuid())));

            assertThat(peer.awaitEvents(1, Duration.ofSeconds(10))).singleElement().satisfies(event -> {
                assertThat(event.token()).isEqualTo("token-" + run);
                // The event names the local share UUID and arrives with the peer's token.
                assertThat(event.body()).contains("\"SenderSecuPassReset\"", sent.getUuid());
            });
            await().atMost(Duration.ofSeconds(10)).until(() -> transactionTemplate.execute(
                    _ -> deliveryRepository.findByUuid(forwarded).getState()) == 45);
        }
    }

    private void logIn(User user) {
        // Every login here uses ROLE_SENDER alone, with the user's current session revision.
        UserPrincipal principal = new UserPrincipal(user.getUuid(), user.getUsername(), user.getEmail(), List.of("ROLE_SENDER"),
                true, user.getSessionRevision());
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
    }

    private String deliveryOf(String shareUuid, User recipient) {
        // Looks up the one delivery of the share for that recipient; getUuid is read inside the
        // transaction.
        return transactionTemplate.execute(_ -> deliveryRepository.findByDeliveryShareUuidAndRecipient(shareUuid, recipient).getUuid());
    }

    private DownloadTicket ticket(User recipient, DeliveryShare share, String deliveryUuid) {
        // The recipient is logged in only while the ticket is created and is logged out again
        // before the ticket is returned.
        logIn(recipient);
        DownloadTicket ticket = transactionTemplate.execute(_ -> {
            // The ticket is created for 1234 bytes, the same size as the share's file.
            DownloadTicket created = (DownloadTicket) downloadTicketFactory.createTicket(1234L);
            created.setSender(entityManager.find(DeliveryShare.class, share.getId()));
            created.setDeliveryUuid(deliveryUuid);
            return downloadTicketRepository.save(created);
        });
        SecurityContextHolder.clearContext();
        return ticket;
    }

    /**
     * Persists through the caller's transaction, so it must be called inside one.
     */
    private Message message(String subject) {
        Message message = new Message(subject, "Please read.");
        entityManager.persist(message);
        return message;
    }

    /**
     * A share owned by the sender with one notified delivery to each recipient and one file.
     */
    private DeliveryShare share(User sender, String subject, long createdDate, User... recipients) {
        // Every delivery shares one Message with the given subject and starts in state 10, while
        // the share itself is set to state 27.
        return transactionTemplate.execute(_ -> {
            User owner = entityManager.find(User.class, sender.getId());
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(sender.getUuid());
            share.setCreatedDate(createdDate);
            share.setState(27);
            ShareMembership membership = new ShareMembership();
            membership.setShare(share);
            membership.setShareMember(owner);
            membership.setOwner(true);
            share.getShareMemberships().add(membership);
            share.setOwner(membership);
            Message message = message(subject);
            for (User recipient : recipients) {
                Delivery delivery = new Delivery();
                delivery.setSender(owner);
                delivery.setRecipient(entityManager.find(User.class, recipient.getId()));
                delivery.setMessage(message);
                delivery.setLanguage("en");
                delivery.setState(10);
                share.getDeliveries().add(delivery);
            }
            entityManager.persist(share);
            entityManager.persist(membership);
            // Flushing writes the share and its deliveries before the file node takes the share's
            // ID.
            entityManager.flush();
            FileNode file = new FileNode("report.pdf", 1234L, System.currentTimeMillis());
            file.setShareId(share.getId());
            file.setParentUuid(share.getUuid());
            // The file is created already in state 3, the same state a claimed upload reaches.
            file.setState(3);
            entityManager.persist(file);
            return share;
        });
    }

    private User user(String name) {
        // The run suffix keeps the name and email unique; the user is saved by the repository
        // without a surrounding test transaction.
        User user = new User(name + "-" + run, name + "-" + run + "@example.org");
        user.setPasswordHash("hash of " + name);
        user.setFirstName("Sam");
        user.setLastName(name);
        user.setLanguage("en");
        return userRepository.save(user);
    }
}
