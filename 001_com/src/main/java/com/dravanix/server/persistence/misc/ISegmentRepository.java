/*
 * Spring Data repository of the stored segments of file nodes.
 */
package com.dravanix.server.persistence.misc;

import com.dravanix.server.model.Segment;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ISegmentRepository extends JpaRepository<Segment, Long> {

    boolean existsByDeliverableUuidAndSegmentIndex(String deliverableUuid, int segmentIndex);

    Segment findByDeliverableUuidAndSegmentIndex(String deliverableUuid, int segmentIndex);

    Optional<Segment> findByStorageSlotUuid(String storageSlotUuid);
}
