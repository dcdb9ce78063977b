/*
 * Sends the notifications a delivery share held back while it was under review, once its review
 * result is stored: the recipients of its deliveries are told about them now. After a failed
 * review the addresses ReviewNotificationService names for the sender are warned as well.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IRecipient;
import com.dravanix.notification.domain.notification.application.NotifyAboutReviewFailedService;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.model.IDeliveryShare;

import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class ReviewShareNotificationService
{
    private final IDeliveryManager deliveryManager;
    private final ReviewNotificationService reviewNotificationService;
    private final NotifyAboutReviewFailedService notifyAboutReviewFailedService;

    public void sendNotification(final IDeliveryShare share)
    {
        log.debug("Notifying the recipients of share [{}] reviewed with result {}.", share.getUuid(),
            share.getReviewResult());
        deliveryManager.checkAndSendDeliveriesNotification(share);
        if (!ReviewShareResult.wasReviewSuccessful(share))
        {
            final String sender = share.getOwner().getShareMember().getAddress();
            final String recipients = share.getDeliveries().stream().map(IDelivery::getRecipient)
                .filter(Objects::nonNull).map(IRecipient::getAddress).collect(Collectors.joining(", "));
            notifyAboutReviewFailedService.notifyAboutReviewFailed(
                reviewNotificationService.getMailsForNotification(sender), sender, share.getUuid(),
                recipients, ReviewShareResult.reviewResultToHeading(share.getReviewResult()));
        }
    }
}
