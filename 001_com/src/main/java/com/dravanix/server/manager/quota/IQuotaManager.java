/*
 * Quota checks and storage accounting for transfers, extending the general quota service with
 * per-ticket checks against the global and group limits and per-user and share-owner usage
 * figures.
 */
package com.dravanix.server.manager.quota;

import com.dravanix.exception.transfer.TransferQuotaExceededException;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.service.IQuotaService;

public interface IQuotaManager extends IQuotaService {

    void checkTransferTicketGlobalQuota(ITransferTicket modelFt) throws TransferQuotaExceededException;

    void checkTransferTicketGroupsQuota(ITransferTicket modelFt) throws TransferQuotaExceededException;

    Long getContentLengthLeftToTransferForTicket(ITransferTicket modelFt);

    Long getCurrentSpaceUsedByUser(String senderUuid);

    Long getBytesAvailableForShareOwner(String ownerUuid);
    
}
