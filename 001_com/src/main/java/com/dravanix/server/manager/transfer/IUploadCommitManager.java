/*
 * Commits uploaded segments: from a ticket's transfer cache, or one segment of one file.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.SegmentCommitException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IFileNode;
import com.dravanix.model.ISegment;
import com.dravanix.transfer.ISegmentTransferCache;

public interface IUploadCommitManager {

    void commitSegmentTransfer(ISegmentTransferCache segmentTransferPool) throws TransferException;

    void commitSegmentTransfer(IFileNode deliverable, ISegment segment) throws SegmentCommitException;
}
