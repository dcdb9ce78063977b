/*
 * Sends the level-3, without-user variant of the new-delivery notification. Everything except the
 * NotificationType comes from BaseNotifyAboutNewDeliveryService, and notifyAboutNewDelivery just
 * forwards the delivery to the inherited notify method.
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
public class NotifyAboutNewDeliveryLevel3WithoutUserService extends BaseNotifyAboutNewDeliveryService {


    /**
     * The single constructor lets Spring inject all seven dependencies. They are passed straight
     * to the base, and no field of this class holds them.
     */
    public NotifyAboutNewDeliveryLevel3WithoutUserService(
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
     * Lombok generates a protected getNotificationType() for this constant, and the constant is
     * what sets this service apart from its siblings. It is initialised after super(...) returns,
     * so code running inside the base constructor would still see null here.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_NEW_DELIVERY_LEVEL3_WITHOUT_USER;

    /**
     * Forwards the delivery to the base notify method, which does all the templating and queuing.
     */
    public void notifyAboutNewDelivery(IDelivery delivery) {
        super.notify(delivery);
    }
}
