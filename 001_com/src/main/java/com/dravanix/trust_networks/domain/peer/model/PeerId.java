/*
 * Identifies a peer server of the trust network.
 */
package com.dravanix.trust_networks.domain.peer.model;

import java.util.Objects;
import java.util.UUID;

public record PeerId(UUID id) {

    public PeerId {
        Objects.requireNonNull(id, "A peer id needs a uuid");
    }

    public static PeerId from(UUID id) {
        return new PeerId(id);
    }
}
