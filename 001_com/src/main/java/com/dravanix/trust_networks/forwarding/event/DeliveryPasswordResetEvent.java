/*
 * Published when the sender set a new password on a delivery share; carries the new hash so the
 * copies of the share on peer servers can take it over.
 */
package com.dravanix.trust_networks.forwarding.event;

import java.util.UUID;

public record DeliveryPasswordResetEvent(UUID deliveryShareUuid, String passwordHash) {

    public static DeliveryPasswordResetEvent from(UUID deliveryShareUuid, String passwordHash) {
        return new DeliveryPasswordResetEvent(deliveryShareUuid, passwordHash);
    }

    /**
     * Leaves the hash out: the domain event publisher logs every event.
     */
    @Override
    public String toString() {
        return "DeliveryPasswordResetEvent[deliveryShareUuid=" + deliveryShareUuid + "]";
    }
}
