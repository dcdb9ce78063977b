/*
 * Records that the recipient of a delivery opened it through the mail views, as reading its
 * message does: a delivery without files counts as consumed at once, one with files moves to read
 * (state 15) until its files are downloaded. Views by anyone else (the sender, the share owner, an
 * anonymous caller) change nothing.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.delivery.FindDeliveryShareByDelivery;
import com.dravanix.server.manager.share.FindChildren;
import com.dravanix.server.manager.state.IStateManager;
import com.dravanix.server.model.IDeliveryShare;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Log4j2
public class DeliveryAccessed {

    /**
     * State of a delivery whose recipient has read the message.
     */
    private static final int DELIVERY_STATE_READ = 15;

    private final FindDeliveryShareByDelivery findDeliveryShareByDelivery;
    private final FindChildren findChildren;
    private final IStateManager stateManager;
    private final MarkDeliveryConsumed markDeliveryConsumed;

    @Transactional
    public void deliveryAccessed(IDelivery delivery, IUser user) {
        if (delivery == null || user == null || delivery.getRecipient() == null
                || !user.getUuid().equals(delivery.getRecipient().getUuid())) {
            return;
        }
        IDeliveryShare deliveryShare = findDeliveryShareByDelivery.findDeliveryShareByDelivery(delivery.getUuid());
        boolean hasFiles = deliveryShare != null && !findChildren.findChildren(deliveryShare.getUuid()).isEmpty();
        if (!hasFiles) {
            log.debug("Delivery [{}] without files opened by its recipient, marking it consumed", delivery.getUuid());
            markDeliveryConsumed.markConsumed(delivery, user);
        } else if (delivery.getState() < DELIVERY_STATE_READ) {
            log.debug("Delivery [{}] opened by its recipient, marking it read", delivery.getUuid());
            stateManager.transitionTo(delivery, DELIVERY_STATE_READ);
        }
    }
}
