/*
 * Published when the sender withdrew a delivery share, so that peer servers withdraw their copies.
 */
package com.dravanix.trust_networks.forwarding.event;

import java.util.UUID;

public record DeliveryShareWithdrawnEvent(UUID deliveryShareUuid) {

    public static DeliveryShareWithdrawnEvent from(UUID deliveryShareUuid) {
        return new DeliveryShareWithdrawnEvent(deliveryShareUuid);
    }
}
