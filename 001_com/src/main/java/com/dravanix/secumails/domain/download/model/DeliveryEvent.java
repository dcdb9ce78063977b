/*
 * One entry of a delivery's event log: its files were downloaded or it was consumed, by whom,
 * when, and whether here or on the peer server at originUrl.
 */
package com.dravanix.secumails.domain.download.model;

import com.dravanix.domain.commons.model.UniformPreciseTime;

import java.util.UUID;

public record DeliveryEvent(UUID uuid, UUID deliveryUuid, DeliveryEventType type, UUID userUuid, String userEmail,
                            UniformPreciseTime happenedAt, Origin origin, String originUrl) {
}
