/*
 * Records a forward that already happened: the forwarded delivery of a share to a remote
 * recipient, marked sent at the given time; empty when the share is missing or being deleted.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import java.util.Optional;
import java.util.UUID;

public interface CreateForwardedDeliveryForPastSend {

    Optional<UUID> createForPastSend(UUID deliveryShareUuid, String remoteRecipientEmail, long sentAtMillis);
}
