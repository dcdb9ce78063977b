/*
 * A stored piece of a file node's content: its index in the file, its plain length
 * (contentLength) and the length it had on the wire (transferLength), and the storage slot and
 * offset it was written to. It names its file node by the node's uuid (deliverableUuid).
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISegment;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(indexes = {
        @Index(name = "IDX_SEGMENT_DELIVERABLE", columnList = "deliverableUuid, segmentIndex"),
        @Index(name = "IDX_SEGMENT_STORAGESLOT", columnList = "storageSlotUuid")
})
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
public class Segment extends BaseEntity implements ISegment {

    private static final long serialVersionUID = 1L;

    @Column(length = 36, nullable = false)
    private String deliverableUuid;

    private int segmentIndex;

    private long contentLength;

    private long transferLength;

    @Setter
    @Column(length = 36)
    private String storageSlotUuid;

    @Setter
    private long storageSlotOffsetInByte;

    @Setter
    private String transferHash;

    public Segment(String deliverableUuid, int segmentIndex, long contentLength, long transferLength) {
        this.deliverableUuid = deliverableUuid;
        this.segmentIndex = segmentIndex;
        this.contentLength = contentLength;
        this.transferLength = transferLength;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return Segment.class;
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj, (Segment segment, Segment other) -> Objects.equals(segment.getUuid(), other.getUuid()));
    }

    @Override
    public int hashCode() {
        return doHashCode(getUuid());
    }
}
