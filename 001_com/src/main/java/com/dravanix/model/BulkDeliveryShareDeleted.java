/*
 * Domain event: several delivery shares were deleted in one go, for example all shares a user
 * owned. It carries the single deletion event of every share, which is published only inside this
 * one, and the time of the bulk deletion.
 */
package com.dravanix.model;

import java.time.Instant;
import java.util.List;

public record BulkDeliveryShareDeleted(List<DeliveryShareDeleted> deletedDeliveryShares, Instant deletedAt) {

    public static BulkDeliveryShareDeleted now(List<DeliveryShareDeleted> deletedDeliveryShares) {
        return new BulkDeliveryShareDeleted(List.copyOf(deletedDeliveryShares), Instant.now());
    }
}
