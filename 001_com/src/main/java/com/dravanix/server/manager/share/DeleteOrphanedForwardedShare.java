/*
 * Deletes a delivery share that a partner system created on behalf of an outside sender (it
 * records that sender as originator) once each of its local recipients has deleted the delivery
 * from the inbox: what is left is only the technical copy of the partner's send, which nobody
 * reads. Shares sent from this server, and shares with a delivery still in an inbox, stay.
 */
package com.dravanix.server.manager.share;

import com.dravanix.model.IDelivery;
import com.dravanix.server.model.IDeliveryShare;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class DeleteOrphanedForwardedShare {

    /**
     * The state of a delivery its recipient deleted from the inbox.
     */
    private static final int STATE_DELETED_FROM_INBOX = 60;

    private final IShareManager shareManager;

    public void deleteIfOnlyTechnicalCopyRemains(IDeliveryShare share) {
        if (share.getOriginator() == null) {
            return;
        }
        boolean readByNobody = share.getDeliveries().stream()
                .filter(delivery -> !delivery.isForwarded())
                .mapToInt(IDelivery::getState)
                .allMatch(state -> state >= STATE_DELETED_FROM_INBOX);
        if (readByNobody) {
            log.info("Deleting forwarded share [{}]: only its technical copy remains", share.getUuid());
            shareManager.deleteDeliveryShare(share.getUuid());
        }
    }
}
