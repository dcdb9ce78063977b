/*
 * Tells the recipient of a delivery that it has arrived, in the variant of the new-delivery mail
 * that the recipient needs: at levels 3 and 4 (end-to-end encrypted) a recipient without an
 * account of their own is asked to sign up, and one without a SecuPass to set it up, before they
 * can open it; everyone else gets the plain mail with the link to the delivery. Confidential
 * deliveries that waited for their recipient's account are sent once it is activated.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.e2ee.domain.secupass.model.SecuPasses;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAboutNewDeliveryLevel3WithoutSecupassService;
import com.dravanix.notification.domain.notification.application.NotifyAboutNewDeliveryLevel3WithoutUserService;
import com.dravanix.notification.domain.notification.application.NotifyAboutNewDeliveryLevel4WithoutSecupassService;
import com.dravanix.notification.domain.notification.application.NotifyAboutNewDeliveryLevel4WithoutUserService;
import com.dravanix.notification.domain.notification.application.NotifyAboutNewDeliveryService;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Log4j2
@RequiredArgsConstructor
public class SendDelivery {

    /**
     * The delivery state once its recipient has been told about it.
     */
    private static final int STATE_NOTIFIED = 10;

    /**
     * Stored security level of level 3, the lowest that is end-to-end encrypted.
     */
    private static final int SECURITY_LEVEL_3 = 20;

    /**
     * Stored security level of level 4.
     */
    private static final int SECURITY_LEVEL_4 = 30;

    private final IDeliveryRepository deliveryRepository;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final SecuPasses secuPasses;
    private final NotifyAboutNewDeliveryService notifyAboutNewDeliveryService;
    private final NotifyAboutNewDeliveryLevel3WithoutUserService notifyAboutNewDeliveryLevel3WithoutUserService;
    private final NotifyAboutNewDeliveryLevel3WithoutSecupassService notifyAboutNewDeliveryLevel3WithoutSecupassService;
    private final NotifyAboutNewDeliveryLevel4WithoutUserService notifyAboutNewDeliveryLevel4WithoutUserService;
    private final NotifyAboutNewDeliveryLevel4WithoutSecupassService notifyAboutNewDeliveryLevel4WithoutSecupassService;

    /**
     * Queues the new-delivery mail for the delivery's recipient and, when the recipient can open
     * the delivery (the plain mail), raises it to notified (10). A mail that only asks the
     * recipient to sign up or set up a SecuPass leaves the state as it is, so that the plain mail
     * still goes out once the delivery can be opened. A delivery without a local recipient (a
     * forwarded one) or without a share is left alone.
     *
     * @param notificationSuppressed true where the sender tells the recipient himself (e.g. through
     *                               the Outlook add-in): no mail is queued, the delivery only counts
     *                               as notified
     */
    @Transactional
    public void sendDelivery(IDelivery delivery, boolean notificationSuppressed) {
        if (delivery.getRecipient() == null) {
            log.debug("Not notifying about delivery [{}]: it has no local recipient", delivery.getUuid());
            return;
        }
        IDeliveryShare deliveryShare = deliveryShareRepository.findByDeliveryUuid(delivery.getUuid());
        if (deliveryShare == null) {
            log.warn("Not notifying about delivery [{}]: it belongs to no delivery share", delivery.getUuid());
            return;
        }
        if (notificationSuppressed) {
            log.info("Notification of delivery [{}] suppressed, the sender informs the recipient", delivery.getUuid());
            markNotified(delivery);
            return;
        }
        if (notifyInVariantForMissingAccess(delivery, deliveryShare.getSecurityLevel())) {
            return;
        }
        notifyAboutNewDeliveryService.notifyAboutNewDelivery(delivery);
        markNotified(delivery);
        log.info("Sent new-delivery notification for delivery [{}]", delivery.getUuid());
    }

    /**
     * Sends the level-2 deliveries that were held back in state new (0) until the recipient's
     * account became active.
     */
    @Transactional
    public void sendPendingConfidentialDeliveries(String userUuid) {
        List<IDelivery> pendingDeliveries = deliveryRepository.findAllByRecipientUuidAndStateNewAndLevelTwoShare(userUuid);
        pendingDeliveries.forEach(delivery -> sendDelivery(delivery, false));
        log.info("Sent {} pending confidential deliveries to user [{}]", pendingDeliveries.size(), userUuid);
    }

    /**
     * Queues the level 3 or 4 variant for a recipient who has no account of their own yet (one the
     * server created for the recipient's address) or no SecuPass; false when the plain mail is
     * the one to send.
     */
    private boolean notifyInVariantForMissingAccess(IDelivery delivery, int securityLevel) {
        if ((securityLevel != SECURITY_LEVEL_3 && securityLevel != SECURITY_LEVEL_4) || !(delivery.getRecipient() instanceof IUser recipient)) {
            return false;
        }
        boolean level3 = securityLevel == SECURITY_LEVEL_3;
        if (recipient.isAutomaticallyGenerated()) {
            if (level3) {
                notifyAboutNewDeliveryLevel3WithoutUserService.notifyAboutNewDelivery(delivery);
            } else {
                notifyAboutNewDeliveryLevel4WithoutUserService.notifyAboutNewDelivery(delivery);
            }
            log.info("Sent new-delivery notification for delivery [{}] to a recipient without an account", delivery.getUuid());
            return true;
        }
        if (secuPasses.findBy(SecutransferUserId.from(recipient.getUuid()).get()).isEmpty()) {
            if (level3) {
                notifyAboutNewDeliveryLevel3WithoutSecupassService.notifyAboutNewDelivery(delivery);
            } else {
                notifyAboutNewDeliveryLevel4WithoutSecupassService.notifyAboutNewDelivery(delivery);
            }
            log.info("Sent new-delivery notification for delivery [{}] to a recipient without a SecuPass", delivery.getUuid());
            return true;
        }
        return false;
    }

    private void markNotified(IDelivery delivery) {
        if (delivery.getState() < STATE_NOTIFIED) {
            delivery.setState(STATE_NOTIFIED);
            deliveryRepository.save((Delivery) delivery);
        }
    }
}
