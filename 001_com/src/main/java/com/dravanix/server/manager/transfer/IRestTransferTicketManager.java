/*
 * The transfer tickets behind REST deliveries: the upload ticket of a delivery share is created and
 * authorized for the client's namespace, found by the share, and committed together with the share;
 * a REST client's download tickets of a delivery share are committed by its calling agent.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.DownloadException;
import com.dravanix.exception.transfer.ReviewNotYetFinishedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.model.IDeliveryShare;

public interface IRestTransferTicketManager {

    IUploadTicket createAndAuthorizeTransferTicketForDelivery(IDeliveryShare deliveryShare, int securityLevel, String namespace)
            throws TransferException;

    /**
     * The upload ticket whose target is the folder (or share) with this uuid.
     *
     * @throws TransferException when there is none
     */
    IUploadTicket getUploadTicketForFolder(String folderUuid) throws TransferException;

    void commitDelivery(IDeliveryShare deliveryShare, String namespace) throws TransferException;

    void commitDeliveryDownload(IDeliveryShare deliveryShare, String callingAgent)
            throws TransferException, DownloadException, ReviewNotYetFinishedException;
}
