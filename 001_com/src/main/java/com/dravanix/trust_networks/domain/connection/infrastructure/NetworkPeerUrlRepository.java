/*
 * Reads the base urls of the known peer servers from TRUST_NETWORK_PEER, for deciding which email
 * domains the trust network serves.
 */
package com.dravanix.trust_networks.domain.connection.infrastructure;

import com.dravanix.trust_networks.domain.peer.infrastructure.NetworkPeerDatabaseEntity;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

public interface NetworkPeerUrlRepository extends Repository<NetworkPeerDatabaseEntity, UUID> {

    @Query("select peer.url from NetworkPeerDatabaseEntity peer")
    List<String> findAllUrls();
}
