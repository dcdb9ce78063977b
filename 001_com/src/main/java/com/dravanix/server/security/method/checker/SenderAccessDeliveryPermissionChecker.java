/*
 * Decides whether the logged-in user is the sender of a delivery (given by uuid or as the
 * delivery): RecipientAccessDeliveryPermissionChecker's rule for the sender.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import org.springframework.stereotype.Component;

@Component("senderAccessDeliveryPermissionChecker")
public class SenderAccessDeliveryPermissionChecker extends RecipientAccessDeliveryPermissionChecker {

    public SenderAccessDeliveryPermissionChecker(IDeliveryRepository deliveryRepository) {
        super(deliveryRepository);
    }

    @Override
    protected String findPartyUuid(String deliveryUuid) {
        return deliveryRepository.findSenderUuidByDeliveryUuid(deliveryUuid);
    }
}
