/*
 * A delivery share created for a partner system, as the partner learns it: the share's uuid,
 * subject, message, the outside sender's address, security level, recipients, expiration period
 * (milliseconds), password hash, the message's uuid and whether notifications are suppressed.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import java.util.List;
import java.util.UUID;

public record DeliveryShareDTO(UUID uuid, String subject, String message, String sender, int securityLevel,
        List<String> recipients, long expirationPeriod, String passwordHash, UUID messageUuid,
        boolean suppressNotification) {
}
