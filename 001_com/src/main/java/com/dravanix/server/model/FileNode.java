/*
 * A file node (NODETYPE 1): a file in a share with its declared length and last-modified time.
 * Its content is stored in segments, which name the node by its uuid; the segment list is
 * therefore read through that uuid and never written from this side. Uploads commit segments one
 * by one; a file uploaded through the storage domain is bound to it by its file id and gets all
 * segments at once when the upload is claimed. SecuRoom files are file nodes too, flagged
 * isSecuRoomNode, and quotas count them apart. Deleting a file node deletes its segments.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.IFileNode;
import com.dravanix.model.ISegment;

import jakarta.persistence.CascadeType;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@DiscriminatorValue("1")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class FileNode extends Node implements IFileNode {

    private static final long serialVersionUID = 1L;

    /**
     * State of a file whose content is complete.
     */
    private static final int STATE_COMPLETE = 3;

    private long contentLength;

    private long lastModified;

    /**
     * Id of the stored file the content belongs to; set once the content is bound to the storage
     * domain, null for files uploaded segment by segment.
     */
    private UUID fileId;

    private boolean isSecuRoomNode;

    private int blocksPerSegment;

    private long bytesCommitted;

    private int totalSegments;

    @Setter(AccessLevel.NONE)
    @OneToMany(targetEntity = Segment.class, fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    @JoinColumn(name = "deliverableUuid", referencedColumnName = "uuid", insertable = false, updatable = false)
    @OrderBy("segmentIndex")
    private List<ISegment> segmentList = new ArrayList<>();

    public FileNode(String name, long contentLength, long lastModified) {
        super(name);
        this.contentLength = contentLength;
        this.lastModified = lastModified;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return FileNode.class;
    }

    @Override
    public List<ISegment> getSegments() {
        return segmentList;
    }

    @Override
    public void commitSegment(ISegment segment) {
        segmentList.add(segment);
        totalSegments++;
        bytesCommitted += segment.getContentLength();
    }

    /**
     * Binds the segments of an upload that arrived through the storage domain and marks the file
     * complete. The segments must be saved and name this node as their deliverable.
     */
    public void bindClaimedSegments(Set<Segment> segments) {
        segmentList.addAll(segments);
        totalSegments = segments.size();
        bytesCommitted = segments.stream().mapToLong(Segment::getContentLength).sum();
        setState(STATE_COMPLETE);
    }

    /**
     * Ties the file to the storage domain: the stored file carries the node's uuid as its id, and
     * a file with a file id counts as reserved storage until it is complete.
     */
    public void bindContentToStorageDomain() {
        fileId = UUID.fromString(getUuid());
    }

    /**
     * Makes the one segment of a SecuRoom file reachable from the node, for reviewing its content.
     */
    public void attachSegmentToSecuRoomFileNode(Segment segment) {
        if (!segmentList.contains(segment)) {
            segmentList.add(segment);
        }
    }
}
