/*
 * Read-only lookup of the delivery that a delivery share holds for one recipient. One repository
 * query; null when the recipient has no delivery in the share.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IUser;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindDeliveryByShareAndRecipient {

    private final IDeliveryRepository deliveryRepository;

    public IDelivery findDeliveryByShareAndRecipient(IDeliveryShare deliveryShare, IUser recipient) {
        return deliveryRepository.findByDeliveryShareUuidAndRecipient(deliveryShare.getUuid(), recipient);
    }
}
