/*
 * Sends the level-4, without-Secupass variant of the new-delivery notification. The class carries
 * only its NotificationType, and the public method hands the delivery to the notify method
 * inherited from BaseNotifyAboutNewDeliveryService, which uses the collaborators passed up by the
 * constructor.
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
public class NotifyAboutNewDeliveryLevel4WithoutSecupassService extends BaseNotifyAboutNewDeliveryService {

    /**
     * Spring autowires this only constructor. Each of the seven collaborators is passed on to the
     * base class unchanged, and none is stored here.
     */
    public NotifyAboutNewDeliveryLevel4WithoutSecupassService(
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
     * The Lombok-generated protected getter returns this constant, which is the only member that
     * differs from the other new-delivery services. Its value is assigned after the super
     * constructor finishes, so it is null during base construction.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_NEW_DELIVERY_LEVEL4_WITHOUT_SECUPASS;

    /**
     * Delegates entirely to the inherited notify, so no extra work happens in this subclass.
     */
    public void notifyAboutNewDelivery(IDelivery delivery) {
        super.notify(delivery);
    }
}
