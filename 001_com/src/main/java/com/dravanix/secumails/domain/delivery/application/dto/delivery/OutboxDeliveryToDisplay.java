/*
 * A delivery as the sender's outbox shows it: the delivery share, its subject and dates, and per
 * recipient whether the delivery was downloaded (consumed) yet.
 */
package com.dravanix.secumails.domain.delivery.application.dto.delivery;

import java.util.List;

public record OutboxDeliveryToDisplay(String deliveryShareUuid, String subject, long createdDate, long expirationDate,
                                      boolean encrypted, List<Recipient> recipients) {

    public record Recipient(String deliveryUuid, String address, boolean downloaded) {
    }
}
