/*
 * Finds and stores transfer tickets of any kind; upload and download tickets live in tables of
 * their own.
 */
package com.dravanix.server.persistence.custom;

import com.dravanix.model.transfer.ITransferTicket;

public interface ITransferTicketRepository {

    ITransferTicket findByUuid(String uuid);

    ITransferTicket save(ITransferTicket ticket);
}
