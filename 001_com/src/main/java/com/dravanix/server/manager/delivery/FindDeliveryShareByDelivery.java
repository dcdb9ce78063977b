/*
 * Read-only lookup of the delivery share that holds a delivery, given the delivery's uuid. One
 * repository query; null when no share holds such a delivery.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindDeliveryShareByDelivery {

    private final IDeliveryShareRepository deliveryShareRepository;

    public IDeliveryShare findDeliveryShareByDelivery(String deliveryUuid) {
        return deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
    }
}
