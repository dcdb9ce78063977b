/*
 * Projection pairing an own-delivery uuid string with a peer UUID that may be null.
 */
package com.dravanix.server.persistence.delivery;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Minimal projection: delivery uuid + the peer's uuid. */
public interface OwnDeliveryPeerProjection {
  String getOwnDeliveryUuid();

  @Nullable UUID getPeerUuid();
}
