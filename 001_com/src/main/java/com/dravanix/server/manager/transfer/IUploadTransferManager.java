/*
 * The transfer manager of uploads: commits the segments cached for a ticket and tells how many
 * bytes of one file are still in its cache.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.TransferCacheLockedException;
import com.dravanix.exception.transfer.TransferException;

public interface IUploadTransferManager extends ITransferManager {

    void commitSegmentUpload(String uploadTicketUuid) throws TransferException;

    long getBytesInTransferForDeliverable(String ticketUuid, String deliverableUuid) throws TransferCacheLockedException;
}
