/*
 * Deletes one outbox delivery share for its creator, and a global config switch can forbid all
 * deletions. deleteForAll asks findAndVerify for the share: it asserts the inputs, returns null
 * when the share is missing and otherwise runs verifyDeletionAllowed, which throws on refusal.
 * Only a verified share reaches the rest of the sequence: an audit builder is prepared from the
 * share, the share manager deletes it, and the audit event is recorded last. An exception from the
 * delete step therefore leaves no audit record.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.audit.Audit;
import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.audit.SecumailsAuditEventType;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.util.Assert;

import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * One-click deletion of an outbox entry.
 * <p>
 * Contract:
 * <ul>
 *   <li>Owner-only — only the creator of the delivery share may delete it.</li>
 *   <li>{@code dravanix.delivery.share.deletable = false} globally
 *       forbids any deletion.</li>
 *   <li>A delivery share that does not exist is a silent no-op.</li>
 * </ul>
 */
@Service
@Log4j2
public class DeleteDeliveryFromOutbox {
    private final IShareManager shareService;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final LoadConfigService loadConfigService;
    private final Audit audit;
    private final AuditDeliveryDetails auditDeliveryDetails;

    /**
     * The qualifier selects the IShareManager bean named shareManager; the other dependencies are
     * injected by type.
     */
    public DeleteDeliveryFromOutbox(
            @Qualifier("shareManager") IShareManager shareService,
            IDeliveryShareRepository deliveryShareRepository,
            LoadConfigService loadConfigService,
            Audit audit,
            AuditDeliveryDetails auditDeliveryDetails
    ) {
        this.shareService = shareService;
        this.deliveryShareRepository = deliveryShareRepository;
        this.loadConfigService = loadConfigService;
        this.audit = audit;
        this.auditDeliveryDetails = auditDeliveryDetails;
    }

    /**
     * Click-to-delete from the outbox. Owner-only.
     * If {@code dravanix.delivery.share.deletable} is {@code false} the deletion is rejected.
     * <p>
     * If the resource doesn't exist this is a silent no-op.
     *
     * @param loggedInUser       the asker, must own the delivery share
     * @param deliveryShareUuid  the delivery share to delete
     */
    public void deleteForAll(IUser loggedInUser, String deliveryShareUuid) {
        IDeliveryShare share = findAndVerify(loggedInUser, deliveryShareUuid);
        if (share == null) return;
        // The builder is prepared from the share object before deleteDeliveryShare runs. An empty
        // Optional does not stop the deletion; it only means nothing is audited.
        var event = auditDeliveryDetails.forShare(SecumailsAuditEventType.DELIVERY_DELETED_FROM_OUTBOX, share);
        shareService.deleteDeliveryShare(deliveryShareUuid);
        // This is reached only after deleteDeliveryShare returns normally, so an audit entry
        // always follows a completed delete call.
        event.ifPresent(builder -> audit.record(SecumailsAuditEventType.DELIVERY_DELETED_FROM_OUTBOX, builder.build()));
    }

    /**
     * Returns the share if it exists and may be deleted by the logged-in user; null if it doesn't exist.
     */
    private @Nullable IDeliveryShare findAndVerify(IUser loggedInUser, String deliveryShareUuid) {
        // The arguments are asserted before any lookup, so a null user or blank uuid fails even
        // when no such share exists.
        Assert.notNull(loggedInUser, "The logged-in user must not be null");
        Assert.notNullOrEmpty(deliveryShareUuid, "The delivery share UUID must not be blank");
        IDeliveryShare share = deliveryShareRepository.findByUuid(deliveryShareUuid);
        if (share == null) {
            // Already gone — nothing to delete.
            return null;
        }
        // A refusal throws IllegalStateException, while a missing share returns null. A caller
        // therefore gets an error only for a share that exists but may not be deleted.
        verifyDeletionAllowed(share, loggedInUser, deliveryShareUuid);
        return share;
    }

    private void verifyDeletionAllowed(IDeliveryShare deliveryShare, IUser loggedInUser, String deliveryShareUuid) {
        // Only an explicit false blocks deletion; a null config value passes. This check runs
        // before the ownership check, so with deletion disabled even the creator is refused.
        if (Boolean.FALSE.equals(loadConfigService.loadValueBoolean("dravanix.delivery.share.deletable"))) {
            throw new IllegalStateException("Logged in user is not allowed to delete delivery [" + deliveryShareUuid + "]");
        }
        // The user's uuid is compared with the share's createdBy value; a share whose createdBy is
        // null never matches and is refused.
        if (!loggedInUser.getUuid().equals(deliveryShare.getCreatedBy())) {
            throw new IllegalStateException("The logged-in user is not allowed to delete the deliveryShare: " + deliveryShare.getUuid());
        }
    }
}
