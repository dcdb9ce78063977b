/*
 * Builds, in one transaction the caller supplies, the rows the delivery and download reports read:
 * a new recipient, a share owned by an already stored sender, a message, a delivery and one
 * DOWNLOADED event by the recipient. The caller passes in its own transaction template, entity
 * manager and repository, since the class holds no state and nothing is injected into it.
 */
package com.dravanix.server.manager.report;

import com.dravanix.secumails.domain.download.infrastructure.DeliveryEventDatabaseEntity;
import com.dravanix.secumails.domain.download.model.DeliveryEventType;
import com.dravanix.secumails.domain.download.model.Origin;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.persistence.EntityManager;

import java.util.UUID;

import org.springframework.transaction.support.TransactionTemplate;

/**
 * Test data of the reports: a delivery from a stored sender to a new recipient, who downloaded it
 * once.
 */
public final class DownloadedDelivery {

    private DownloadedDelivery() {
    }

    /**
     * @return the recipient's address
     */
    public static String create(TransactionTemplate transactionTemplate, EntityManager entityManager, IUserRepository userRepository,
            String senderEmail, String subject) {
        return transactionTemplate.execute(_ -> {
            // The sender is looked up by address and must already be stored; the calling test
            // passes its logged-in user's address.
            User sender = (User) userRepository.findByAddress(senderEmail);
            // A random suffix gives each call its own recipient.
            String name = "recipient-" + UUID.randomUUID().toString().substring(0, 8);
            User recipient = new User(name, name + "@example.org");
            recipient.setPasswordHash("hash");
            userRepository.save(recipient);
            DeliveryShare share = new DeliveryShare(UUID.randomUUID().toString(), 10, 0L);
            share.setCreatedBy(sender.getUuid());
            ShareMembership owner = new ShareMembership();
            owner.setShare(share);
            owner.setShareMember(sender);
            owner.setOwner(true);
            share.getShareMemberships().add(owner);
            share.setOwner(owner);
            Message message = new Message(subject, "Attached.");
            entityManager.persist(message);
            Delivery delivery = new Delivery();
            delivery.setSender(sender);
            delivery.setRecipient(recipient);
            delivery.setMessage(message);
            // The delivery is stored only through the share's persist, not persisted on its own.
            share.getDeliveries().add(delivery);
            entityManager.persist(share);
            entityManager.persist(owner);
            // Flushes the share and its delivery before storing the event, which refers to the
            // delivery's uuid.
            entityManager.flush();
            // The uuids are held as strings on the entities and converted here; the event is
            // stamped with the current time and a LOCAL origin.
            entityManager.persist(new DeliveryEventDatabaseEntity(UUID.randomUUID(), UUID.fromString(delivery.getUuid()),
                    DeliveryEventType.DOWNLOADED, System.currentTimeMillis(), UUID.fromString(recipient.getUuid()),
                    recipient.getAddress(), Origin.LOCAL, null, null));
            return recipient.getAddress();
        });
    }
}
