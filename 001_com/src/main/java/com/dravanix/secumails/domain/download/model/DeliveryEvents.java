/*
 * The delivery event log: events are added as they happen and removed with their delivery.
 */
package com.dravanix.secumails.domain.download.model;

import java.util.UUID;

public interface DeliveryEvents {

    void add(DeliveryEvent event);

    /** Removes every event of the delivery and returns how many there were. */
    long deleteByDeliveryUuid(UUID deliveryUuid);
}
