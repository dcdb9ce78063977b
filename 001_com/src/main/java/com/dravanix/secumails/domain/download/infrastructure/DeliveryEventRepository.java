/*
 * Spring Data repository of the DELIVERY_EVENT rows.
 */
package com.dravanix.secumails.domain.download.infrastructure;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface DeliveryEventRepository extends JpaRepository<DeliveryEventDatabaseEntity, UUID> {

    /**
     * Bulk JPQL delete, which bypasses the persistence context and needs a running transaction. It
     * returns the number of rows removed, zero for a delivery without events.
     */
    @Modifying
    @Query("delete from DeliveryEventDatabaseEntity event where event.deliveryUuid = :deliveryUuid")
    int deleteByDeliveryUuid(UUID deliveryUuid);

    /**
     * Each delivery uuid comes back once, however many events it has.
     */
    @Query("select distinct event.deliveryUuid from DeliveryEventDatabaseEntity event")
    List<UUID> findDistinctDeliveryUuids();
}
