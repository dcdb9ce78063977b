/*
 * Transfer ticket repository over the upload and the download ticket repositories: a uuid is
 * looked up among the upload tickets first, then among the download tickets.
 */
package com.dravanix.server.persistence.custom;

import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.server.model.transfer.DownloadTicket;
import com.dravanix.server.model.transfer.UploadTicket;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.server.persistence.ticket.IUploadTicketRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * Routes transfer tickets to the repository of their concrete kind. A lookup tries the upload
 * tickets and falls back to the download tickets only when that gives null, so a uuid found in
 * both resolves to the upload ticket; saving picks the repository by the ticket's runtime type.
 */
@Repository
@RequiredArgsConstructor
public class TransferTicketRepository implements ITransferTicketRepository {

    private final IUploadTicketRepository uploadTicketRepository;
    private final IDownloadTicketRepository downloadTicketRepository;

    @Override
    public ITransferTicket findByUuid(String uuid) {
        ITransferTicket ticket = uploadTicketRepository.findByUuid(uuid);
        // A uuid unknown to both repositories gives null.
        return ticket != null ? ticket : downloadTicketRepository.findByUuid(uuid);
    }

    @Override
    public ITransferTicket save(ITransferTicket ticket) {
        return switch (ticket) {
            case UploadTicket uploadTicket -> uploadTicketRepository.save(uploadTicket);
            case DownloadTicket downloadTicket -> downloadTicketRepository.save(downloadTicket);
            // A ticket of any other ITransferTicket class is refused, not saved; a null ticket
            // makes the switch throw NullPointerException.
            default -> throw new IllegalArgumentException("Unknown transfer ticket " + ticket.getClass().getName());
        };
    }
}
