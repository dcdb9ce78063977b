/*
 * What upload and download transfer managers share: creating a ticket of a type, resuming
 * (authorizing) it, committing it, and dropping its segment cache.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.TransferCacheLockedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.transfer.ITransferTicket;

public interface ITransferManager {

    /**
     * Creates and stores a ticket of the given type and answers its uuid.
     */
    String createTransferTicket(Class<? extends ITransferTicket> ticketType) throws TransferException;

    void resumeTransferTicket(String transferTicketUuid) throws TransferException;

    void commitTransfer(String transferTicketUuid) throws TransferException;

    void removeSegmentCacheFromPool(String transferTicketUuid) throws TransferCacheLockedException;

    /**
     * Drops the segment caches of tickets that are gone or committed, except those in use, and
     * answers how many were dropped.
     */
    int removeStaleSegmentCachesFromPool();
}
