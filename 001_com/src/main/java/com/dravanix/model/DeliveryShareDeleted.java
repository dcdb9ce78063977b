/*
 * Domain event: a delivery share and everything in it were deleted.
 */
package com.dravanix.model;

import java.time.Instant;

public record DeliveryShareDeleted(String deliveryShareUuid, String createdBy, Instant deletedAt) {
}
