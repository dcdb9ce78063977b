/*
 * The download transfer as the browser download uses it: fill a ticket's cache with the next
 * segments, read them, commit them with their hashes, and commit the ticket.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.TransferCacheLockedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.ISegment;

import java.util.List;
import java.util.Map;

public interface IWebDownloadTransferManager {

    void resumeTransferTicket(String transferTicketUuid) throws TransferException;

    void commitTransfer(String transferTicketUuid) throws TransferException;

    List<ISegment> getTransferSegments(String transferTicketUuid) throws TransferCacheLockedException;

    void commitSegmentDownload(String transferTicketUuid, Map<String, String> segmentUuidTransferHashMapping)
            throws TransferException;
}
