/*
 * Lightweight view of a delivery holding only its uuid and whether a recipient is set.
 */
package com.dravanix.service;

import com.dravanix.model.IDelivery;

/**
 * Reference to a delivery.
 *
 * @param uuid The uuid of the delivery
 * @param hasRecipient If the delivery has a recipient.
 */
public record DeliveryReference(String uuid, boolean hasRecipient) {

    /**
     * A null delivery yields null. hasRecipient is true whenever getRecipient returns non-null.
     */
    public static DeliveryReference of(IDelivery delivery) {
        if (delivery == null) {
            return null;
        }
        return new DeliveryReference(delivery.getUuid(), delivery.getRecipient() != null);
    }
}
