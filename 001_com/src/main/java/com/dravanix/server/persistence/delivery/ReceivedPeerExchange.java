/*
 * A delivery received over the trust network: its id, the address of the originating sender, the
 * uuid of the peer it came from and its creation time in epoch milliseconds.
 */
package com.dravanix.server.persistence.delivery;

import java.util.UUID;

public record ReceivedPeerExchange(Long deliveryId, String originatorAddress, UUID peerUuid, Long createdDate) {
}
