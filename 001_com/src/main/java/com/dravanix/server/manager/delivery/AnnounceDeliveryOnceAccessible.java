/*
 * Re-checks, after a key release has committed, whether a user can now open the delivery a
 * delivery share holds for them, and if so tells them that it is accessible. Runs in a
 * transaction of its own, so it sees keys committed by releases that ran at the same time.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class AnnounceDeliveryOnceAccessible {

    private final IDeliveryManager deliveryManager;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final IUserRepository userRepository;
    private final FindDeliveryByShareAndRecipient findDeliveryByShareAndRecipient;
    private final IsDeliveryMessageReadable isDeliveryMessageReadable;
    private final SendNowAccessibleDelivery sendNowAccessibleDelivery;

    /**
     * Nothing is sent while the user still lacks access or cannot read the message, or when the
     * user has no delivery in the share.
     */
    @Transactional
    public void announceIfAccessible(String deliveryShareUuid, String userUuid) {
        IDeliveryShare deliveryShare = deliveryShareRepository.findByUuid(deliveryShareUuid);
        if (!deliveryManager.hasUserAccessToShare(deliveryShareUuid, userUuid)
                || !isDeliveryMessageReadable.isDeliveryMessageReadable(deliveryShare, userUuid)) {
            log.debug("Delivery share [{}] is not yet accessible for user [{}]", deliveryShareUuid, userUuid);
            return;
        }
        IUser user = userRepository.findByUuid(userUuid);
        IDelivery delivery = findDeliveryByShareAndRecipient.findDeliveryByShareAndRecipient(deliveryShare, user);
        if (delivery == null) {
            log.debug("User [{}] has no delivery in delivery share [{}]", userUuid, deliveryShareUuid);
            return;
        }
        sendNowAccessibleDelivery.sendNowAccessibleDelivery(delivery);
    }
}
