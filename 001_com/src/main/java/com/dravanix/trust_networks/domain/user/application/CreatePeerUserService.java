/*
 * Finds the local user that stands for a peer server, and creates it for a peer that has none
 * yet: an account named after the peer, with an address at the peer's host, that never logs in.
 */
package com.dravanix.trust_networks.domain.user.application;

import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.trust_networks.domain.peer.infrastructure.NetworkPeerRepository;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeer;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeers;
import com.dravanix.trust_networks.domain.peer.model.PeerId;
import com.dravanix.trust_networks.domain.user.model.PeerUser;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class CreatePeerUserService {

    static final String PEER_NOT_FOUND = "peer.not.found";

    /**
     * A password hash that no password hashes to, so nobody logs in as a peer's user.
     */
    private static final String NO_PASSWORD = "!";

    private final NetworkPeers networkPeers;
    private final NetworkPeerRepository networkPeerRepository;
    private final IUserRepository userRepository;

    @Transactional
    public Either<String, PeerUser> getOrCreate(PeerId peerId) {
        Optional<NetworkPeer> peer = networkPeers.getByUuid(peerId);
        if (peer.isEmpty()) {
            return Either.left(PEER_NOT_FOUND);
        }
        String mirrorUserUuid = peer.get().mirrorUserUuid();
        if (mirrorUserUuid == null) {
            String name = "peer-" + peerId.id();
            User mirror = new User(name, name + "@" + URI.create(peer.get().url()).getHost());
            mirror.setPasswordHash(NO_PASSWORD);
            String uuid = userRepository.save(mirror).getUuid();
            networkPeerRepository.findById(peerId.id()).ifPresent(entity -> entity.bindMirrorUser(uuid));
            mirrorUserUuid = uuid;
        }
        return Either.right(PeerUser.from(peerId, SecutransferUserId.from(UUID.fromString(mirrorUserUuid))));
    }
}
