/*
 * Looks up a delivery share (submit and SecuForm shares included) by its uuid; null when no
 * delivery share has it.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindDeliveryShareByUuid {

    private final IDeliveryShareRepository deliveryShareRepository;

    public IDeliveryShare findDeliveryShareByUuid(String deliveryShareUuid) {
        return deliveryShareRepository.findByUuid(deliveryShareUuid);
    }
}
