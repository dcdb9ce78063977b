/*
 * Declares the contract for download tickets. It covers creating or finding a ticket for a
 * delivery per agent and session, checking whether disclaimer handling applies, committing and
 * verifying file segments of a ticket, and committing, finalizing and deleting tickets.
 */
package com.dravanix.server.manager.download;

import com.dravanix.exception.DownloadException;
import com.dravanix.exception.transfer.ReviewNotYetFinishedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IDelivery;
import com.dravanix.model.ISegment;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.server.model.transfer.DownloadTicket;
import com.dravanix.service.IService;

import jakarta.servlet.http.HttpSession;

import java.util.Set;

public interface IDownloadManager extends IService {

    /**
     * Service identifier constant, shared by every implementation because interface fields are
     * implicitly public static final.
     */
    String ID = "downloadManager";

    /**
     * The create and lookup-by-delivery methods declare ReviewNotYetFinishedException besides
     * DownloadException, so callers must handle both.
     */
    IDownloadTicket createDownloadTicketForDelivery(String uuid, String agent, HttpSession httpSession)
            throws DownloadException, ReviewNotYetFinishedException;

    boolean isDisclaimerAcceptanceRequired(String uuid);

    boolean isDisclaimerAcceptanceRequired(IDelivery delivery);

    boolean isDisclaimerHandlingRequired(String uuid);

    void commitFileSegment(String ticketUuid, ISegment segment) throws TransferException;

    void verifyFileSegmentDownload(String ticketUuid) throws TransferException;

    boolean hasAuthorizedDownloadTicket(String deliveryUuid);

    /**
     * Takes the concrete DownloadTicket while the lookups return IDownloadTicket, so a caller
     * holding only the interface type has to cast.
     */
    void commitDownloadTicket(DownloadTicket ticketId) throws TransferException;

    void finalizeDownloadTicket(DownloadTicket ticket) throws TransferException;

    IDownloadTicket findDownloadTicket(String uuid);

    IDownloadTicket findDownloadTicketByDelivery(String deliveryUuid, String agent, HttpSession httpSession) throws DownloadException, ReviewNotYetFinishedException;

    Set<IDownloadTicket> findDownloadTicketsByDeliveryAndAgent(String deliveryUuid, String agent) throws DownloadException, ReviewNotYetFinishedException;

    void deleteDownloadTicket(IDownloadTicket ticket);

    void deleteDownloadTicketsByUser(IUser user);
}
