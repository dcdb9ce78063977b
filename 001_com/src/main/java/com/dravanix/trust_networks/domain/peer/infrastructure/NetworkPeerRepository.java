/*
 * Spring Data repository of the TRUST_NETWORK_PEER rows.
 */
package com.dravanix.trust_networks.domain.peer.infrastructure;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface NetworkPeerRepository extends JpaRepository<NetworkPeerDatabaseEntity, UUID> {

    Optional<NetworkPeerDatabaseEntity> findFirstByMirrorUserUuid(String mirrorUserUuid);

    @Query("select peer.uuid from NetworkPeerDatabaseEntity peer")
    List<UUID> findAllUuids();

    /** The local users that stand for peers, of the peers that have one. */
    @Query("select peer.mirrorUserUuid from NetworkPeerDatabaseEntity peer where peer.mirrorUserUuid is not null")
    List<String> findAllMirrorUserUuids();
}
