/*
 * The known peer servers, from the TRUST_NETWORK_PEER table.
 */
package com.dravanix.trust_networks.domain.peer.infrastructure;

import com.dravanix.trust_networks.domain.peer.model.NetworkPeer;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeers;
import com.dravanix.trust_networks.domain.peer.model.PeerId;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level read-only transaction covers both lookups; rows leave only as NetworkPeer
 * records, never as managed entities.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class NetworkPeersAdapter implements NetworkPeers {

    private final NetworkPeerRepository networkPeerRepository;

    @Override
    public Optional<NetworkPeer> getByUuid(PeerId peerId) {
        // Empty when no row has that uuid.
        return networkPeerRepository.findById(peerId.id()).map(NetworkPeerDatabaseEntity::toPeer);
    }

    @Override
    public Optional<NetworkPeer> getByMirrorUserUuid(String userUuid) {
        // When several peers share one mirror user, only one row is returned, and no ordering is
        // given to pick it; PeerEventPublisher uses this to find the peer to send events to.
        return networkPeerRepository.findFirstByMirrorUserUuid(userUuid).map(NetworkPeerDatabaseEntity::toPeer);
    }
}
