/*
 * Tells the recipient of a delivery that it can now be opened, once the key of its message has
 * been released to the recipient, and counts the delivery as notified. Nothing is sent for a
 * delivery without a local recipient or while its share is not yet reviewed: the review sends the
 * new-delivery mail itself.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.model.IDelivery;
import com.dravanix.notification.domain.notification.application.NotifyAboutNowAccessibleDeliveryService;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class SendNowAccessibleDelivery {

    /**
     * The delivery state once its recipient has been told about it.
     */
    private static final int STATE_NOTIFIED = 10;

    /**
     * Delivery share states above this one are reviewed and downloadable.
     */
    private static final int SHARE_STATE_REVIEW_PENDING = 26;

    private final IDeliveryRepository deliveryRepository;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final NotifyAboutNowAccessibleDeliveryService notifyAboutNowAccessibleDeliveryService;

    @Transactional
    public void sendNowAccessibleDelivery(IDelivery delivery) {
        if (delivery.getRecipient() == null) {
            log.debug("Not notifying about now accessible delivery [{}]: it has no local recipient", delivery.getUuid());
            return;
        }
        IDeliveryShare deliveryShare = deliveryShareRepository.findByDeliveryUuid(delivery.getUuid());
        if (deliveryShare == null || deliveryShare.getState() <= SHARE_STATE_REVIEW_PENDING) {
            log.info("Not notifying about now accessible delivery [{}]: its share is missing or not reviewed yet",
                    delivery.getUuid());
            return;
        }
        notifyAboutNowAccessibleDeliveryService.notifyAboutNowAccessibleDelivery(delivery);
        if (delivery.getState() < STATE_NOTIFIED) {
            delivery.setState(STATE_NOTIFIED);
            deliveryRepository.save((Delivery) delivery);
        }
        log.info("Sent now-accessible notification for delivery [{}]", delivery.getUuid());
    }
}
