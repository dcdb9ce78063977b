/*
 * One row of TRUST_NETWORK_PEER: a known peer server.
 */
package com.dravanix.trust_networks.domain.peer.infrastructure;

import com.dravanix.trust_networks.domain.peer.model.NetworkPeer;
import com.dravanix.trust_networks.domain.peer.model.PeerId;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Maps one row of trust_network_peer; JPA uses the protected no-argument constructor, and the
 * all-arguments constructor takes the fields in order uuid, url, token, mirror user.
 */
@Entity
@Table(name = "trust_network_peer")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor
public class NetworkPeerDatabaseEntity {

    @Id
    @Column(name = "uuid", length = 16)
    private UUID uuid;

    @Column(name = "url", length = 2048, nullable = false)
    private String url;

    @Column(name = "token", nullable = false)
    private String token;

    /**
     * Null until bindMirrorUser records a user; kept as a text uuid, unlike the binary-sized
     * primary key.
     */
    @Column(name = "mirror_user_uuid", length = 36)
    private String mirrorUserUuid;

    /**
     * PeerId.from throws a NullPointerException when the uuid is null.
     */
    NetworkPeer toPeer() {
        return new NetworkPeer(PeerId.from(uuid), url, token, mirrorUserUuid);
    }

    /**
     * Records the local user that stands for this peer.
     */
    public void bindMirrorUser(String userUuid) {
        // No save follows: CreatePeerUserService calls this on an entity loaded in its own
        // transaction, so JPA writes the change at flush.
        this.mirrorUserUuid = userUuid;
    }
}
