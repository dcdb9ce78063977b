/*
 * Sends the notifications a delivery share held back while it was under review, once its review
 * result is stored: the recipients of its deliveries are told about them now.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.model.IDeliveryShare;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class ReviewShareNotificationService
{
    private final IDeliveryManager deliveryManager;

    public void sendNotification(final IDeliveryShare share)
    {
        log.debug("Notifying the recipients of share [{}] reviewed with result {}.", share.getUuid(),
            share.getReviewResult());
        deliveryManager.checkAndSendDeliveriesNotification(share);
    }
}
