/*
 * A delivery share a partner system asks this server to create on behalf of an outside sender:
 * subject, message, the sender's address, security level, the recipients (separated by ";"), the
 * expiration period in days, the password hash, the uuid the partner gave the share, and whether
 * the recipients' notification is to be suppressed.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

public record PartnerDeliveryShareDTO(String subject, String message, String sender, int securityLevel, String recipients,
        int expirationPeriodDays, String passwordHash, String sourceSystemShareUuid, boolean suppressNotification) {
}
