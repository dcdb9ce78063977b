/*
 * Unchecked exception for refused delivery access that carries the share uuid and a denial reason,
 * always with the same fixed message.
 */
package com.dravanix.secumails.domain.delivery.model;

import lombok.Getter;

@Getter
public class DeliveryAccessDeniedException extends RuntimeException {

    private final String deliveryShareUuid;
    private final DeliveryAccessDenialReason reason;

    /**
     * Leaves both the share uuid and the reason null, so callers of the getters must handle null.
     */
    public DeliveryAccessDeniedException() {
        this(null, null);
    }

    public DeliveryAccessDeniedException(String deliveryShareUuid, DeliveryAccessDenialReason reason) {
        super("Not allowed to access delivery");
        this.deliveryShareUuid = deliveryShareUuid;
        this.reason = reason;
    }
}
