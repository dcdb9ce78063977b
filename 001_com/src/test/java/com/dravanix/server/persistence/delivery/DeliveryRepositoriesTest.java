/*
 * Stores deliveries, a share, a file node and a download ticket inside TransactionTemplate calls,
 * then reads them back through the delivery, file node and ticket repositories in a later
 * transaction. Because writes and reads run in separate transactions, the reads go to the stored
 * rows rather than only to objects built in the same unit of work. User names get a per-instance
 * random suffix so rows from different tests don't collide. The ticket test logs a user in through
 * SecurityContextHolder before creating the ticket, and that login is cleared after each test.
 */
package com.dravanix.server.persistence.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IFileNode;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.model.transfer.DownloadTicket;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.transfer.ticket.DownloadTicketFactory;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Deliveries, their share, files and download tickets through the repositories the outbox, inbox
 * and download paths use, on MariaDB.
 */
class DeliveryRepositoriesTest extends IntegrationTest {

    @Autowired
    private IDeliveryRepository deliveryRepository;
    @Autowired
    private IFileNodeRepository fileNodeRepository;
    @Autowired
    private IDownloadTicketRepository downloadTicketRepository;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private DownloadTicketFactory downloadTicketFactory;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private EntityManager entityManager;

    /**
     * An 8-character random suffix appended to each user's name and address.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        // Clears the login set by the ticket test so it does not leak to other tests on this
        // thread.
        SecurityContextHolder.clearContext();
    }

    /**
     * Creates and saves a user named name-run with a matching example.org address; callers run it
     * inside a transaction.
     */
    private User user(String name) {
        User user = new User(name + "-" + run, name + "-" + run + "@example.org");
        user.setPasswordHash("hash of " + name);
        return userRepository.save(user);
    }

    @Test
    void aDeliveryToTwoRecipientsIsFoundByOutboxInboxAndDownload() {
        // Carries the saved entities out of the first transaction so the second one can look them
        // up.
        record Saved(User sender, User first, User second, DeliveryShare share, FileNode file) {
        }
        Saved saved = transactionTemplate.execute(_ -> {
            User sender = user("sender");
            User first = user("first");
            User second = user("second");
            // Built with a random UUID, the same one later passed to
            // findByDeliveryShareUuidAndRecipient.
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(sender.getUuid());
            // The owner membership is linked from both sides: it points at the share, sits in the
            // share's membership list and is set as the share's owner.
            ShareMembership owner = new ShareMembership();
            owner.setShare(share);
            owner.setShareMember(sender);
            owner.setOwner(true);
            share.getShareMemberships().add(owner);
            share.setOwner(owner);
            Message message = new Message("Contract", "Please sign.");
            // The message is persisted first, because both deliveries refer to it.
            entityManager.persist(message);
            // One delivery per recipient, with the same sender and message; the deliveries are
            // only added to the share's list and are never persisted one by one.
            for (User recipient : List.of(first, second)) {
                Delivery delivery = new Delivery();
                delivery.setSender(sender);
                delivery.setRecipient(recipient);
                delivery.setMessage(message);
                share.getDeliveries().add(delivery);
            }
            // The share is persisted, then the owner membership, then a flush writes the rows so
            // that share.getId() is set before the file refers to the share by id.
            entityManager.persist(share);
            entityManager.persist(owner);
            entityManager.flush();
            FileNode file = new FileNode("contract.pdf", 1234L, System.currentTimeMillis());
            // The file links to the share through its numeric id, which findAllByShareId later
            // queries.
            file.setShareId(share.getId());
            file.setState(3);
            entityManager.persist(file);
            return new Saved(sender, first, second, share, file);
        });

        // The reads run in a new transaction so associations such as recipient and message can
        // still be loaded.
        transactionTemplate.executeWithoutResult(_ -> {
            // The sender's outbox holds both deliveries.
            List<IDelivery> outbox = deliveryRepository.findAllBySender(saved.sender());
            assertThat(outbox).extracting(delivery -> delivery.getRecipient().getAddress())
                    .containsExactlyInAnyOrder(saved.first().getAddress(), saved.second().getAddress());

            // Each recipient sees only their own delivery, so the first one's inbox has exactly
            // one.
            List<IDelivery> inbox = deliveryRepository.findAllByRecipientAddress(saved.first().getAddress());
            assertThat(inbox).hasSize(1);
            assertThat(inbox.getFirst().getMessage().getSubject()).isEqualTo("Contract");

            // Looks up the second recipient's delivery by share UUID and recipient, as the
            // download path does.
            IDelivery toDownload = deliveryRepository.findByDeliveryShareUuidAndRecipient(saved.share().getUuid(), saved.second());
            assertThat(toDownload.getRecipient().getAddress()).isEqualTo(saved.second().getAddress());
            assertThat(fileNodeRepository.findAllByShareId(saved.share().getId()))
                    .extracting(IFileNode::getUuid).containsExactly(saved.file().getUuid());
        });
    }

    @Test
    void aDownloadTicketOfTheLoggedInUserIsFoundByItsId() {
        // The user is committed first so the ticket can refer to it.
        User recipient = transactionTemplate.execute(_ -> user("downloader"));
        // Logs the user in on this thread; the test expects the factory to take both the ticket's
        // creator and its recipient from this login.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(recipient, null, recipient.getAuthorities()));

        // Created and saved in its own transaction, with only the UUID leaving it.
        String ticketUuid = transactionTemplate.execute(_ ->
                downloadTicketRepository.save((DownloadTicket) downloadTicketFactory.createTicket(4096L)).getUuid());

        transactionTemplate.executeWithoutResult(_ -> {
            // Reloaded by UUID in a fresh transaction, so the creator and recipient come from the
            // stored row.
            IDownloadTicket ticket = downloadTicketRepository.findByUuid(ticketUuid);
            assertThat(ticket.getCreatedBy()).isEqualTo(recipient.getUuid());
            assertThat(ticket.getRecipient().getAddress()).isEqualTo(recipient.getAddress());
        });
    }
}
