/*
 * A delivery as the sending system knows it: its uuid there and the recipient's e-mail address.
 * The receiving side marks the deliveries it creates with the sender's uuid, matching recipients
 * by address, and answers a resend with the deliveries it already holds for those uuids.
 */
package com.dravanix.secumails.domain.delivery.model;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * @param deliveryUuid   uuid of the delivery on the sending system
 * @param recipientEmail address of the delivery's recipient; deliveries without one are not matched
 */
public record SenderDeliveryDTO(UUID deliveryUuid, @Nullable String recipientEmail) {}
