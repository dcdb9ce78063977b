/*
 * In-memory segment transfer cache of one ticket. A committed download segment is counted on its
 * download ticket; a committed upload segment is new, so it is handed to the store given at
 * construction and its bytes are counted on the upload ticket.
 */
package com.dravanix.transfer;

import com.dravanix.model.ISegment;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.server.model.transfer.TransferTicket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SegmentTransferCache implements ISegmentTransferCache {

    @Getter
    private final String transferTicketUuid;
    private final long commitThreshold;
    private final Consumer<ISegment> uploadedSegmentStore;
    private final List<ISegment> segments = new ArrayList<>();

    @Override
    public void addTransferSegment(ISegment segment) {
        segments.add(segment);
    }

    @Override
    public boolean isCommitRequired() {
        return segments.stream().mapToLong(ISegment::getContentLength).sum() >= commitThreshold;
    }

    @Override
    public List<ISegment> getSegmentsInCache() {
        return List.copyOf(segments);
    }

    @Override
    public Map<String, List<ISegment>> getSegmentsGroupedByDeliverable() {
        return segments.stream().collect(Collectors.groupingBy(ISegment::getDeliverableUuid, LinkedHashMap::new, Collectors.toList()));
    }

    @Override
    public void commitTransferSegment(ITransferTicket ticket, ISegment segment) {
        segments.remove(segment);
        if (ticket instanceof IDownloadTicket downloadTicket) {
            downloadTicket.commitTransferSegment(segment);
            return;
        }
        uploadedSegmentStore.accept(segment);
        if (ticket instanceof TransferTicket uploadTicket) {
            uploadTicket.setBytesCommitted(uploadTicket.getBytesCommitted() + segment.getContentLength());
        }
    }
}
