/*
 * Published when a delivery share is ready to be handed on to peer servers: sent and notified,
 * or reviewed (its attachments deleted when the review blocked them).
 */
package com.dravanix.trust_networks.forwarding.event;

import java.util.UUID;

public record DeliveryShareReadyEvent(UUID deliveryShareUuid) {
}
