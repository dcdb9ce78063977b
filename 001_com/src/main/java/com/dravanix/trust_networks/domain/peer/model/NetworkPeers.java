/*
 * The peer servers this server knows.
 */
package com.dravanix.trust_networks.domain.peer.model;

import java.util.Optional;

public interface NetworkPeers {

    Optional<NetworkPeer> getByUuid(PeerId peerId);

    /** The peer whose senders the local user stands for. */
    Optional<NetworkPeer> getByMirrorUserUuid(String userUuid);
}
