/*
 * Sends the level-4, without-user variant of the new-delivery notification. Like its siblings, it
 * differs from BaseNotifyAboutNewDeliveryService only in its NotificationType, and
 * notifyAboutNewDelivery hands the delivery to the inherited notify for the actual work.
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
public class NotifyAboutNewDeliveryLevel4WithoutUserService extends BaseNotifyAboutNewDeliveryService {

    /**
     * Constructor injection used by Spring. All seven dependencies go to the base constructor as
     * they are, and this class keeps none of them.
     */
    public NotifyAboutNewDeliveryLevel4WithoutUserService(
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
     * Lombok exposes this constant through a protected getNotificationType(), and this value alone
     * distinguishes the service from the other new-delivery variants. Being an instance field, it
     * is set only after the super constructor has run.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_NEW_DELIVERY_LEVEL4_WITHOUT_USER;

    /**
     * Thin public entry that passes the delivery to the base notify method.
     */
    public void notifyAboutNewDelivery(IDelivery delivery) {
        super.notify(delivery);
    }
}
