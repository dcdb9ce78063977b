/*
 * Spring Data JPA repository for what delivery shares created for a partner system or a peer
 * server keep beyond the share: found by the share, by one of its deliveries, or by the uuid the
 * originating system gave the share. The queries reach the share through subqueries: joining the
 * extension's share where the extension itself is selected makes Hibernate fail to build the
 * share's fetch.
 */
package com.dravanix.server.persistence.delivery;

import com.dravanix.server.model.DeliveryShareExtension;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface IDeliveryShareExtensionRepository extends JpaRepository<DeliveryShareExtension, Long> {

    @Query("select extension from DeliveryShareExtension extension where extension.deliveryShare.id in"
            + " (select share.id from DeliveryShare share where share.uuid = :deliveryShareUuid)")
    Optional<DeliveryShareExtension> findByDeliveryShareUuid(String deliveryShareUuid);

    /**
     * The extension of the share that holds the delivery; empty for a share without one.
     */
    @Query("select extension from DeliveryShareExtension extension where extension.deliveryShare.id in"
            + " (select share.id from DeliveryShare share join share.deliveries delivery where delivery.uuid = :deliveryUuid)")
    Optional<DeliveryShareExtension> findByDeliveryUuid(String deliveryUuid);

    /**
     * Several shares can carry the same source uuid, e.g. when two users registered it.
     */
    List<DeliveryShareExtension> findByOriginatorSourceSystemShareUuid(String originatorSourceSystemShareUuid);

    /**
     * Of the given source-system share uuids, those whose share here the partner user owns, i.e.
     * the ones that partner sent.
     */
    @Query("select extension.originatorSourceSystemShareUuid from DeliveryShareExtension extension"
            + " where extension.originatorSourceSystemShareUuid in :originatorShareUuids and extension.deliveryShare.id in"
            + " (select share.id from DeliveryShare share join share.owner owner join owner.shareMember member"
            + " where member.uuid = :partnerUserUuid)")
    List<String> findOriginatorShareUuidsSentBy(Collection<String> originatorShareUuids, String partnerUserUuid);
}
