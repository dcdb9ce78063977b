/*
 * REST answer naming the delivery a caller may download: {"delivery": {"uuid": ...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXObject;

import lombok.Getter;

@Getter
public class DeliveryRESTWrapper {

    private final Delivery delivery;

    /**
     * Takes the delivery as anything that names it by uuid.
     */
    public DeliveryRESTWrapper(DRAVANIXObject delivery) {
        this.delivery = new Delivery(delivery.getUuid());
    }

    /**
     * The delivery as written into the answer.
     */
    public record Delivery(String uuid) {
    }
}
