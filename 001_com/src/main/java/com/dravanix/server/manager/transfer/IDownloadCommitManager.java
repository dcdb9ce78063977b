/*
 * Commits the downloaded segments of a ticket's transfer cache against the hashes the client
 * reports for them.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.TransferException;
import com.dravanix.transfer.ISegmentTransferCache;

import java.util.Map;

public interface IDownloadCommitManager {

    void commitSegmentTransfer(ISegmentTransferCache cache, Map<String, String> segmentUuidTransferHashMapping)
            throws TransferException;
}
