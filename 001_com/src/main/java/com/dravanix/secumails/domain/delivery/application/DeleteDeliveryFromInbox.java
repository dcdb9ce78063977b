/*
 * Deletes one delivery from the recipient's inbox and records a DELIVERY_DELETED_FROM_INBOX audit
 * event. After null checks, a missing delivery returns silently, and the config flag and recipient
 * check run before anything is changed. A delivery in a submit share removes the whole share; any
 * other delivery is moved to state 60 and saved, and a forwarded share left with only its
 * technical copy is deleted too. Audit details are gathered before the deletion and the event is
 * recorded only after it succeeds.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.audit.SecumailsAuditEventType;
import com.dravanix.server.manager.share.DeleteOrphanedForwardedShare;
import com.dravanix.server.manager.state.IStateManager;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.SubmitShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.service.ShareServiceImpl;
import com.dravanix.util.Assert;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Deletes a delivery from the inbox of the logged-in recipient, if deleting deliveries is enabled.
 */
@Service
@RequiredArgsConstructor
public class DeleteDeliveryFromInbox {

    private final IDeliveryRepository deliveryRepository;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final ShareServiceImpl shareService;
    private final IStateManager stateManager;
    private final IConfigManager configManager;
    private final DeleteOrphanedForwardedShare deleteOrphanedForwardedShare;
    private final Audit audit;
    private final AuditDeliveryDetails auditDeliveryDetails;

    public void deleteDelivery(IUser loggedInUser, String deliveryUuid) {
        Assert.notNull(loggedInUser, "The logged-in user must not be null");
        Assert.notNullOrEmpty(deliveryUuid, "The delivery UUID must not be blank");

        // The cast to Delivery is needed for the state transition and save below; a different
        // IDelivery implementation would fail here with a ClassCastException.
        Delivery delivery = (Delivery) deliveryRepository.findByUuid(deliveryUuid);
        if (delivery == null) {
            // Already gone - nothing to delete and nothing to record
            return;
        }
        // Both checks throw IllegalStateException before any share lookup, change or audit step,
        // so a refused request leaves no trace.
        assertDeliveryCanBeDeleted(delivery, loggedInUser);

        var share = deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
        // Without a share no details are collected, so the delivery is still deleted but no audit
        // event is recorded.
        var auditDetails = share == null
            ? Optional.<AuditDetails.Builder>empty()
            : auditDeliveryDetails.forRecipientDelivery(SecumailsAuditEventType.DELIVERY_DELETED_FROM_INBOX, share, delivery);
        // Audit details are collected at this point, while the share and its files still exist,
        // and held until the deletion is done.
        if (share instanceof SubmitShare submitShare) {
            // A submit share is deleted as a whole
            shareService.deleteDeliveryShare(submitShare.getUuid());
        } else {
            // Otherwise only the delivery is marked as deleted
            stateManager.transitionTo(delivery, 60);
            deliveryRepository.save(delivery);

            // A forwarded share is removed as well once only its technical copy remains.
            if (share != null) {
                // Only reached for deliveries outside submit shares, after the delivery's new
                // state has been saved.
                deleteOrphanedForwardedShare.deleteIfOnlyTechnicalCopyRemains(share);
            }
        }
        // Details were collected before the deletion, the event is recorded after it
        auditDetails.ifPresent(d -> audit.record(SecumailsAuditEventType.DELIVERY_DELETED_FROM_INBOX, d.build()));
    }

    private void assertDeliveryCanBeDeleted(IDelivery delivery, IUser loggedInUser) {
        // Deletion is refused unless the dravanix.delivery.share.deletable flag reads true.
        if (!configManager.findValueBoolean("dravanix.delivery.share.deletable"))
            throw new IllegalStateException("Logged in user is not allowed to delete delivery [" + delivery.getUuid() + "]");

        // Only the delivery's own recipient may delete it; the user UUID is compared with the
        // recipient endpoint's UUID.
        if (!loggedInUser.getUuid().equals(delivery.getRecipient().getUuid()))
            throw new IllegalStateException("The logged-in user is not allowed to delete the delivery: " + delivery.getUuid());
    }

}
