/*
 * An open encrypted delivery that was forwarded to a trust-network peer: its id, the uuid of its
 * delivery share and the uuid of the peer.
 */
package com.dravanix.server.persistence.delivery;

import java.util.UUID;

public record ForwardedEncryptedDelivery(Long deliveryId, String deliveryShareUuid, UUID peerUuid) {
}
