/*
 * Projection pairing the remote delivery UUID of a forwarded delivery with a peer UUID that may
 * be null.
 */
package com.dravanix.server.persistence.delivery;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Minimal projection: remote delivery uuid + the peer's uuid. */
public interface RemoteDeliveryPeerProjection {

    UUID getRemoteDeliveryUuid();

    @Nullable UUID getPeerUuid();
}
