/*
 * Spring Data repository of the stored segments of file nodes.
 */
package com.dravanix.server.persistence.misc;

import com.dravanix.server.model.Segment;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ISegmentRepository extends JpaRepository<Segment, Long> {

    boolean existsByDeliverableUuidAndSegmentIndex(String deliverableUuid, int segmentIndex);

    Segment findByDeliverableUuidAndSegmentIndex(String deliverableUuid, int segmentIndex);

    Optional<Segment> findByStorageSlotUuid(String storageSlotUuid);

    /**
     * Of the given storage slots, the ones that at least one segment is stored in.
     */
    @Query("select distinct s.storageSlotUuid from Segment s where s.storageSlotUuid in :storageSlotUuids")
    Set<String> findStorageSlotUuidsIn(Collection<String> storageSlotUuids);
}
