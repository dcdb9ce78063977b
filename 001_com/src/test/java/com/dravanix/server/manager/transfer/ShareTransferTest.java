/*
 * Integration tests of the delivery-share transfer path. A sender uploads a file as two segments
 * through RestUploadTransferService, and the recipient downloads it through a download ticket.
 * Deleting the share must then remove the file node, the share and its storage slots. Two further
 * tests check the upload rules over HTTP and check that a transfer ticket is bound to the user who
 * created it. Fixtures come from share() and user(), each in its own transaction. logIn() swaps
 * the current user between steps, so each step must run after the logIn of the user it belongs to.
 */
package com.dravanix.server.manager.transfer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dravanix.exception.transfer.SegmentCommitException;
import com.dravanix.exception.transfer.TransferAuthorizationFailedException;
import com.dravanix.DeliveryFiles;
import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.model.DeliveryInteractionState;
import com.dravanix.model.IFileNode;
import com.dravanix.model.ISegment;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.secumails.domain.delivery.infrastructure.FileNodePublicDTO;
import com.dravanix.server.manager.share.DeleteShare;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.manager.transfer.authorization.TicketOwnerAuthorizationVoter;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.transfer.ticket.UploadTicketFactory;
import com.dravanix.service.IDownloadService;

import jakarta.persistence.EntityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * A file uploaded segment by segment into a delivery share, downloaded again by its recipient,
 * and gone with its stored content once the share is deleted; the quota and the ticket owner
 * rule that guard transfers.
 */
class ShareTransferTest extends IntegrationTest {

    @Autowired
    private RestUploadTransferService restUploadTransferService;
    @Autowired
    private IDownloadService downloadService;
    /**
     * Selected by bean name through the qualifier.
     */
    @Autowired
    @Qualifier("webDownloadTransferManager")
    private IWebDownloadTransferManager webDownloadTransferManager;
    @Autowired
    private TicketOwnerAuthorizationVoter ticketOwnerAuthorizationVoter;
    @Autowired
    private UploadTicketFactory uploadTicketFactory;
    @Autowired
    private DeleteShare deleteShare;
    @Autowired
    private IStorageManager storageManager;
    @Autowired
    private IFileNodeRepository fileNodeRepository;
    @Autowired
    private IDeliveryRepository deliveryRepository;
    @Autowired
    private IDeliveryShareRepository deliveryShareRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private WebApplicationContext context;

    /**
     * Eight characters of a random UUID, appended to usernames, e-mails, the quota group name and
     * the message subject, so each instance works with values not used before.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * 32 ASCII bytes. The first test splits them at index 20, giving segment 0 with 20 bytes and
     * segment 1 with 12 bytes.
     */
    private final byte[] content = "A contract sent in two segments.".getBytes();

    @AfterEach
    void logOut() {
        // Removes the user set by the last logIn, so no login carries over into the next test.
        SecurityContextHolder.clearContext();
    }

    @Test
    void aFileUploadedInSegmentsIsDownloadedByItsRecipientAndDeletedWithItsShare() throws Exception {
        User sender = user("sender", null);
        User recipient = user("recipient", null);
        DeliveryShare share = share(sender, recipient);
        // share() returns after its transaction has ended, so the delivery UUID is taken from a
        // share loaded afresh inside a new transaction.
        String deliveryUuid = transactionTemplate.execute(_ -> deliveryShareRepository.findByUuid(share.getUuid())
                .getDeliveries().getFirst().getUuid());
        // Bytes 0 to 19 and bytes 20 to 31 of the 32-byte content.
        byte[] first = Arrays.copyOfRange(content, 0, 20);
        byte[] second = Arrays.copyOfRange(content, 20, content.length);

        logIn(sender);
        // The file node is registered over HTTP with the full length of 32 bytes. Segments 0 and 1
        // are then uploaded and committed in that order.
        FileNodePublicDTO file = DeliveryFiles.create(LoggedIn.mockMvc(context), share.getUuid(), "contract.txt", content.length);
        restUploadTransferService.createSegmentForDelivery(file.uuid(), 0, new ByteArrayInputStream(first), first.length, first.length);
        // Each commit passes the lowercase hex MD5 of the segment's bytes and the segment's
        // length.
        restUploadTransferService.commitSegmentForDelivery(file.uuid(), 0, md5(first), first.length);
        restUploadTransferService.createSegmentForDelivery(file.uuid(), 1, new ByteArrayInputStream(second), second.length, second.length);
        // Segment 1 is committed with the hash of segment 0. The commit must fail with
        // SegmentCommitException, and the file node must not yet be in state 3.
        assertThatThrownBy(() -> restUploadTransferService.commitSegmentForDelivery(file.uuid(), 1, md5(first), second.length))
                .isInstanceOf(SegmentCommitException.class);
        assertThat(fileNodeRepository.findByUuid(file.uuid()).getState()).isNotEqualTo(3);
        // Segment 1 is uploaded again and committed with its correct hash.
        restUploadTransferService.createSegmentForDelivery(file.uuid(), 1, new ByteArrayInputStream(second), second.length, second.length);
        restUploadTransferService.commitSegmentForDelivery(file.uuid(), 1, md5(second), second.length);
        // Checked inside a transaction so the node's segments can be loaded. The file must now be
        // in state 3 with two segments, and their slot UUIDs are kept for the storage check after
        // deletion.
        List<String> slots = transactionTemplate.execute(_ -> {
            IFileNode stored = fileNodeRepository.findByUuid(file.uuid());
            assertThat(stored.getState()).isEqualTo(3);
            return stored.getSegments().stream().map(ISegment::getStorageSlotUuid).toList();
        });
        assertThat(slots).hasSize(2);

        logIn(recipient);
        String ticket = downloadService.createDownloadTicketForDelivery(deliveryUuid, "127.0.0.1", null);
        // The ticket is resumed, then its segments are listed. Each slot is read from storage, in
        // the listed order, into one buffer, which must equal the original 32 bytes.
        webDownloadTransferManager.resumeTransferTicket(ticket);
        List<ISegment> segments = webDownloadTransferManager.getTransferSegments(ticket);
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        for (ISegment segment : segments) {
            storageManager.read(segment.getStorageSlotUuid(), downloaded);
        }
        assertThat(downloaded.toByteArray()).isEqualTo(content);
        // Every segment is confirmed by mapping its UUID to its transfer hash, and then the whole
        // transfer is committed. After that the delivery's interaction state must be CONSUMED.
        webDownloadTransferManager.commitSegmentDownload(ticket,
                segments.stream().collect(Collectors.toMap(ISegment::getUuid, ISegment::getTransferHash)));
        webDownloadTransferManager.commitTransfer(ticket);
        assertThat(((Delivery) deliveryRepository.findByUuid(deliveryUuid)).getInteractionState())
                .isEqualTo(DeliveryInteractionState.CONSUMED);

        logIn(sender);
        // The sender deletes the share, loaded afresh inside a transaction. Afterwards the file
        // node and the share must be gone, and neither recorded slot may appear among the slot
        // UUIDs listed with an instant one minute ahead.
        transactionTemplate.executeWithoutResult(_ -> deleteShare.deleteDeliveryShare(deliveryShareRepository.findByUuid(share.getUuid())));
        assertThat(fileNodeRepository.findByUuid(file.uuid())).isNull();
        assertThat(deliveryShareRepository.findByUuid(share.getUuid())).isNull();
        assertThat(storageManager.findAllStorageSlotUuids(java.time.Instant.now().plusSeconds(60))).doesNotContainAnyElementsOf(slots);
    }

    @Test
    void aFileAgainstTheUploadRulesIsRefusedAndNotKept() throws Exception {
        // The sender's only group carries a 1KB storage quota. The 4096-byte request below is
        // refused against it, and the 512-byte one is accepted.
        User sender = user("quota", "1KB");
        DeliveryShare share = share(sender, user("reader", null));
        // One MockMvc serves both the sender's requests and the stranger's; only the logged-in
        // user changes between them.
        MockMvc mockMvc = LoggedIn.mockMvc(context);
        logIn(sender);

        // the test settings blacklist *.exe
        mockMvc.perform(DeliveryFiles.request(share.getUuid(), "setup.exe", 10)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.error").value("FileNotAllowedException"));
        // 4096 bytes is above the 1KB quota, so the request fails with
        // TransferQuotaExceededException.
        mockMvc.perform(DeliveryFiles.request(share.getUuid(), "big.iso", 4096)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.error").value("TransferQuotaExceededException"));
        // 512 bytes fits within the quota, and the file is created under the requested name.
        assertThat(DeliveryFiles.create(mockMvc, share.getUuid(), "small.txt", 512).name()).isEqualTo("small.txt");
        // only the share's owner creates files in it
        logIn(user("stranger", null));
        // The stranger is neither owner nor member of the share, and the request is refused with
        // RegistrationException.
        mockMvc.perform(DeliveryFiles.request(share.getUuid(), "other.txt", 10)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.error").value("RegistrationException"));
        // Of the four requests, only small.txt left a file node in the share.
        assertThat(fileNodeRepository.findAllByShareId(share.getId())).extracting(IFileNode::getName).containsExactly("small.txt");
    }

    @Test
    void aTicketPresentedByAnotherUserIsRefused() throws Exception {
        User owner = user("owner", null);
        logIn(owner);
        // The ticket is created while the owner is logged in, with 1L as its argument. Authorizing
        // it for that same user must pass without an exception.
        ITransferTicket ticket = uploadTicketFactory.createTicket(1L);
        ticketOwnerAuthorizationVoter.authorize(ticket);

        logIn(user("other", null));
        // When another user is logged in, the same ticket is refused, and the message names the
        // owner's UUID.
        assertThatThrownBy(() -> ticketOwnerAuthorizationVoter.authorize(ticket))
                .isInstanceOf(TransferAuthorizationFailedException.class)
                .hasMessageContaining(owner.getUuid());
    }

    /**
     * A reviewed delivery share owned by the sender with one delivery to the recipient.
     */
    private DeliveryShare share(User sender, User recipient) {
        // Everything is persisted in one transaction, and the share is returned after it ends.
        // Callers therefore use only its id and UUID, or load it again.
        return transactionTemplate.execute(_ -> {
            User owner = entityManager.find(User.class, sender.getId());
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(sender.getUuid());
            // Fixed state values of the share; the owner's membership and the delivery get their
            // own fixed states below.
            share.setState(27);
            share.setReviewResult(0);
            ShareMembership membership = new ShareMembership();
            membership.setShare(share);
            membership.setShareMember(owner);
            membership.setOwner(true);
            membership.setState(30);
            share.getShareMemberships().add(membership);
            share.setOwner(membership);
            // The message is persisted first and then referenced by the delivery, which is added
            // to the share's collection.
            Message message = new Message("Contract " + run, "Please sign.");
            entityManager.persist(message);
            Delivery delivery = new Delivery();
            delivery.setSender(owner);
            delivery.setRecipient(entityManager.find(User.class, recipient.getId()));
            delivery.setMessage(message);
            delivery.setLanguage("en");
            delivery.setState(10);
            share.getDeliveries().add(delivery);
            // Both share and membership are persisted explicitly, while the delivery is only added
            // to the share's deliveries.
            entityManager.persist(share);
            entityManager.persist(membership);
            return share;
        });
    }

    /**
     * With a quota, the user gets a new group named quota- plus the run suffix, carrying the quota
     * property. With null, the user gets no group. In both cases the user is persisted and
     * returned.
     */
    private User user(String name, String quota) {
        return transactionTemplate.execute(_ -> {
            User user = new User(name + "-" + run, name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.setLanguage("en");
            if (quota != null) {
                UserGroup group = new UserGroup("quota-" + run);
                group.addProperty("dravanix.storage.quota", quota);
                entityManager.persist(group);
                user.addGroup(group);
            }
            entityManager.persist(user);
            return user;
        });
    }

    /**
     * Every login here carries only ROLE_SENDER, whether the user acts as sender, recipient, owner
     * or stranger.
     */
    private static void logIn(User user) {
        LoggedIn.as(user, List.of("ROLE_SENDER"));
    }

    /**
     * Lowercase hex of the MD5 digest, the form in which segment commits receive their hashes.
     */
    private static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }
}
