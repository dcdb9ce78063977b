/*
 * Published when recipients of a delivery share forwarded from a peer could not be notified:
 * the share and the deliveries of those recipients.
 */
package com.dravanix.trust_networks.forwarding.event;

import java.util.List;
import java.util.UUID;

import lombok.Value;

@Value
public class RecipientsNotNotifiedEvent {

    UUID deliveryShareUuid;
    List<UUID> deliveryUuids;
}
