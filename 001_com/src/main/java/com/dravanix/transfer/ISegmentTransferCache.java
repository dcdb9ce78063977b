/*
 * The segments of one transfer ticket that are on their way but not committed yet. A transfer
 * manager fills it until a commit is required, and committing a segment takes it out again.
 */
package com.dravanix.transfer;

import com.dravanix.model.ISegment;
import com.dravanix.model.transfer.ITransferTicket;

import java.util.List;
import java.util.Map;

public interface ISegmentTransferCache {

    String getTransferTicketUuid();

    void addTransferSegment(ISegment segment);

    /**
     * Whether the cached segments reached the ticket's commit threshold.
     */
    boolean isCommitRequired();

    List<ISegment> getSegmentsInCache();

    /**
     * The cached segments by the uuid of their file node, in the order they were added.
     */
    Map<String, List<ISegment>> getSegmentsGroupedByDeliverable();

    /**
     * Counts the segment as committed on the ticket and removes it from the cache.
     */
    void commitTransferSegment(ITransferTicket ticket, ISegment segment);
}
