/*
 * Commits the segments held in a download's transfer cache after the client reports their transfer
 * hashes. The ticket is loaded from the cache's ticket uuid. The cached segments are then split
 * into those whose hash matches, or that carry no hash, and those that don't. Matching segments
 * are committed through the cache, and all mismatches are then reported together in one exception.
 * The ticket's committed deliverable and segment indices advance to its current download position
 * only when every cached segment matched.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.MultiSegmentCommitException;
import com.dravanix.exception.transfer.SegmentCommitException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.ISegment;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.transfer.ISegmentTransferCache;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Component which is responsible for committing the actual transferred segments.
 * 
 */
@RequiredArgsConstructor
@Component
public class DownloadCommitManager implements IDownloadCommitManager {

    private final IDownloadTicketRepository downloadTicketRepository;

    /**
     * A TransferException leaving this method is configured not to roll back the transaction, so
     * work done before the throw, such as the segment commits, is kept.
     */
    @Override
    @Transactional(
            noRollbackFor = {
                    TransferException.class
            })
    public void commitSegmentTransfer(ISegmentTransferCache cache, Map<String, String> segmentUuidTransferHashMapping)
                    throws TransferException {
        // A missing ticket fails before any segment is touched, so the cache is left as it was.
        IDownloadTicket ticket = downloadTicketRepository.findByUuid(cache.getTransferTicketUuid());
        if (ticket == null) {
            throw new TransferException("Could not commit transfer segment: Download ticket with uuid ["
                    + cache.getTransferTicketUuid() + "] not found in persistence layer!");
        }
        List<ISegment> segmentsInCache = cache.getSegmentsInCache();
        List<SegmentCommitException> segmentCommitExceptions = new LinkedList<>();
        List<ISegment> segmentsToCommit = new LinkedList<>();

        for (ISegment segmentInCache : segmentsInCache) {
            String transferHashFromRemote = segmentUuidTransferHashMapping.get(segmentInCache.getUuid());
            // A segment with no stored hash is always accepted. Otherwise the client's hash must
            // equal it. A uuid absent from the map gives null, which never equals a non-empty
            // hash; for example, a stored hash with no map entry is rejected.
            if (StringUtils.isEmpty(segmentInCache.getTransferHash())
                    || segmentInCache.getTransferHash().equals(transferHashFromRemote)) {
                segmentsToCommit.add(segmentInCache);
            } else {
                // The exception records the deliverable uuid, segment index and segment uuid, so
                // the caller can tell which segments failed.
                SegmentCommitException exception = new SegmentCommitException("Could not commit segment ["
                        + segmentInCache.getUuid() + "]!", segmentInCache.getDeliverableUuid(),
                        segmentInCache.getSegmentIndex(), segmentInCache.getUuid());
                segmentCommitExceptions.add(exception);
            }
        }

        // Matching segments are committed even when other segments failed, so one bad hash does
        // not hold back the rest.
        for (ISegment segment : segmentsToCommit) {
            cache.commitTransferSegment(ticket, segment);
        }

        // Thrown only after the commits above, which also means the ticket's committed indices
        // below are not moved when any segment mismatched.
        if (!segmentCommitExceptions.isEmpty()) {
            throw new MultiSegmentCommitException(segmentCommitExceptions);
        }

        // Marks everything up to the current download position as committed. This position is the
        // one the segment walk had reached when the cache was filled.
        ticket.setCurrentCommittedDeliverableIndex(ticket.getCurrentDownloadDeliverableIndex());
        ticket.setCurrentCommittedSegmentIndex(ticket.getCurrentDownloadSegmentIndex());
    }
}
