/*
 * Creates the transfer tickets of one kind. A transfer manager holds all factories and picks the
 * one that supports the ticket type it needs.
 */
package com.dravanix.server.transfer.ticket;

import com.dravanix.model.transfer.ITransferTicket;

public interface ITransferTicketFactory {

    /**
     * Creates a new, unsaved ticket that commits after the given number of bytes.
     */
    ITransferTicket createTicket(long commitThreshold);

    /**
     * Whether this factory creates tickets of the given type.
     */
    boolean supportsTicket(Class<? extends ITransferTicket> ticketType);
}
