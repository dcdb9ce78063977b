/*
 * Spring Data repository of the stored segments of file nodes.
 */
package com.dravanix.server.persistence.misc;

import com.dravanix.model.ISegment;
import com.dravanix.server.model.Segment;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ISegmentRepository extends JpaRepository<Segment, Long> {

    boolean existsByDeliverableUuidAndSegmentIndex(String deliverableUuid, int segmentIndex);

    ISegment findByDeliverableUuidAndSegmentIndex(String deliverableUuid, int segmentIndex);
}
