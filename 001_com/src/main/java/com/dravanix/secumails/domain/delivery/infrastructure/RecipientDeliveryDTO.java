/*
 * A delivery this server made for a partner's share: the recipient's e-mail address and the
 * delivery's uuid here.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import java.util.UUID;

public record RecipientDeliveryDTO(String recipientEmail, UUID deliveryUuid) {
}
