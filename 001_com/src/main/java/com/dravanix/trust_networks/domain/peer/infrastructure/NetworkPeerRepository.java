/*
 * Spring Data repository of the TRUST_NETWORK_PEER rows.
 */
package com.dravanix.trust_networks.domain.peer.infrastructure;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NetworkPeerRepository extends JpaRepository<NetworkPeerDatabaseEntity, UUID> {

    Optional<NetworkPeerDatabaseEntity> findFirstByMirrorUserUuid(String mirrorUserUuid);
}
