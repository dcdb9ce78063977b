/*
 * Sends the level-3, without-Secupass variant of the new-delivery notification. The class only
 * fixes a NotificationType and exposes a public entry point, while all work with the injected
 * collaborators happens in BaseNotifyAboutNewDeliveryService through notify.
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
public class NotifyAboutNewDeliveryLevel3WithoutSecupassService extends BaseNotifyAboutNewDeliveryService{

    /**
     * Spring supplies these seven collaborators through this single constructor. They are handed
     * to the base unchanged, and this class keeps none of them itself.
     */
    public NotifyAboutNewDeliveryLevel3WithoutSecupassService(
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
     * Lombok generates a protected getNotificationType() that returns this constant, which is the
     * only thing that differs from the sibling new-delivery services. As an instance field it is
     * assigned only after the super constructor has returned.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_NEW_DELIVERY_LEVEL3_WITHOUT_SECUPASS;

    /**
     * Public entry point that delegates the whole notification to the inherited notify, so the
     * behaviour lives in the base class.
     */
    public void notifyAboutNewDelivery(IDelivery delivery) {
        super.notify(delivery);
    }
}
