/*
 * Sends the plain new-delivery notification with no level or missing-account variant attached. The
 * subclass supplies just NOTIFY_NEW_DELIVERY, and notifyAboutNewDelivery routes each delivery into
 * the notify method of BaseNotifyAboutNewDeliveryService, which holds every collaborator.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.model.IDelivery;
import com.dravanix.notification.domain.notification.infrastructure.ProduceXDravanixHeaders;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProcessTickets;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProofPolicy;
import com.dravanix.server.manager.share.CreateShareInfo;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.AccessLevel;
import lombok.Getter;

import org.springframework.stereotype.Service;

@Service
public class NotifyAboutNewDeliveryService extends BaseNotifyAboutNewDeliveryService{

    /**
     * Spring injects the seven collaborators through this sole constructor. They are passed to
     * super in the same order and are not kept here.
     */
    public NotifyAboutNewDeliveryService(
            NotificationTemplating notificationTemplating,
            ProduceXDravanixHeaders produceXDravanixHeaders,
            IDeliveryShareRepository deliveryShareRepository,
            CreateShareInfo createShareInfo,
            IUserRepository userRepository,
            DeliverySignUpProcessTickets deliverySignUpProcessTickets,
            DeliverySignUpProofPolicy deliverySignUpProofPolicy
    ){
            super(
                    notificationTemplating,
                    produceXDravanixHeaders,
                    deliveryShareRepository,
                    createShareInfo,
                    userRepository,
                    deliverySignUpProcessTickets,
                    deliverySignUpProofPolicy
            );
    }

    /**
     * Lombok generates a protected getter returning this constant, which is the only difference
     * from the level-specific new-delivery services. The field is assigned after the base
     * constructor returns.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_NEW_DELIVERY;

    /**
     * All behaviour comes from the inherited notify, and this method only makes it publicly
     * reachable under a descriptive name.
     */
    public void notifyAboutNewDelivery(IDelivery delivery) {
        super.notify(delivery);
    }
}
