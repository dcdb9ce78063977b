/*
 * Moves uploaded segments from their storage slots into committed state and records them on their
 * file nodes. The cache-driven method walks the cache's segments grouped by deliverable uuid and
 * resolves each file node once. For each segment it rejects an index that already exists for that
 * deliverable, commits the storage slot and then the node, and marks the segment committed in the
 * cache against the upload ticket. Storage failures are collected rather than stopping the loop,
 * so they surface afterwards as one exception. The single-segment method performs the same
 * storage-then-node step without the cache or the duplicate check.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.MultiSegmentCommitException;
import com.dravanix.exception.transfer.SegmentCommitException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IFileNode;
import com.dravanix.model.ISegment;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.ticket.IUploadTicketRepository;
import com.dravanix.storage.exception.StorageCommitException;
import com.dravanix.transfer.ISegmentTransferCache;

import java.util.LinkedList;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
@Log4j2
public class UploadCommitManager implements IUploadCommitManager {

    private final IStorageManager storageManager;
    private final IUploadTicketRepository uploadTicketRepository;
    private final IFileNodeRepository fileNodeRepository;
    private final ISegmentRepository segmentRepository;

    /**
     * A thrown TransferException does not roll back the transaction, so node changes for segments
     * that were already committed remain even when the method ends by throwing.
     */
    @Override
    @Transactional(noRollbackFor = TransferException.class)
    public void commitSegmentTransfer(ISegmentTransferCache segmentTransferPool) throws TransferException {

        var segmentsGroupedByDeliverable = segmentTransferPool.getSegmentsGroupedByDeliverable().entrySet();

        String transferTicketUuid = segmentTransferPool.getTransferTicketUuid();
        log.info("Committing transfer ticket [{}] to transfer cache", transferTicketUuid);

        var commitExceptions = new LinkedList<SegmentCommitException>();

        for (var entry : segmentsGroupedByDeliverable) {
            String deliverableUuid = entry.getKey();
            var segments = entry.getValue();

            // A missing file node throws at once and aborts the whole loop, unlike storage
            // failures, which are only collected.
            var deliverable = doFindDeliverable(deliverableUuid);

            for (var segment : segments) {
                // A duplicate index throws before storage is touched and also ends the loop;
                // segments handled before it stay committed.
                doMakeSureSegmentNotExists(segment);
                try {
                    // Storage is committed before the node, so a failed slot commit skips the
                    // node's commitSegment and the cache entry below for that segment.
                    doCommitToStorage(segment);
                    deliverable.commitSegment(segment);
                } catch (SegmentCommitException e) {
                    log.warn("Due committing segment to storage a problem occurred. Exception is thrown later.", e);
                    commitExceptions.add(e);
                    continue;
                }
                IUploadTicket uploadTicket = uploadTicketRepository.findByUuid(transferTicketUuid);
                if (uploadTicket == null) {
                    log.error("Can not find ticket [{}]", transferTicketUuid);
                }
                segmentTransferPool.commitTransferSegment(uploadTicket, segment);
            }
        }

        // Failures from every deliverable are wrapped together, and only after every segment has
        // been processed.
        if (!commitExceptions.isEmpty()) {
            throw new MultiSegmentCommitException(commitExceptions);
        }

    }

    @Override
    @Transactional
    public void commitSegmentTransfer(IFileNode deliverable, ISegment segment) throws SegmentCommitException {
        // Same order as in the loop: a failing slot commit throws before the node is touched.
        doCommitToStorage(segment);
        deliverable.commitSegment(segment);
        log.debug("Committing segment [{}] to storage and filenode [{}]", segment.getUuid(), deliverable.getUuid());
    }

    private void doCommitToStorage(ISegment segment) throws SegmentCommitException {
        log.debug("Committing segment [{}] to storage", segment.getUuid());

        try {
            storageManager.commit(segment.getStorageSlotUuid());
            log.debug("Committed segment [index: {}] to storage slot [{}]", segment.getSegmentIndex(), segment.getStorageSlotUuid());
        } catch (StorageCommitException e) {
            // The wrapper carries the deliverable uuid, segment index and segment uuid, so a
            // caller can tell which segment failed.
            throw new SegmentCommitException(
                    "Could not commit segment [" + segment.getSegmentIndex() + "] for deliverable [" + segment.getDeliverableUuid() + "]!",
                    e, segment.getDeliverableUuid(), segment.getSegmentIndex(), segment.getUuid());
        }
    }

    private IFileNode doFindDeliverable(String deliverableUuid) throws TransferException{
        var deliverable = fileNodeRepository.findByUuid(deliverableUuid);
        if (deliverable == null) {
            throw new TransferException("Deliverable with uuid [" + deliverableUuid + "] doesn't exist!");
        }
        return deliverable;
    }

    private void doMakeSureSegmentNotExists(ISegment segment) throws TransferException {
        if (segmentRepository.existsByDeliverableUuidAndSegmentIndex(segment.getDeliverableUuid(), segment.getSegmentIndex())) {
            throw new TransferException("Could not add segment to database: Segment with index [" + segment.getSegmentIndex() + "] " +
                    "already exists for deliverable [" + segment.getDeliverableUuid() + "]!");
        }
    }

}
