/*
 * Decides whether the acting user may use a transfer ticket; a transfer manager asks every voter
 * that supports the ticket.
 */
package com.dravanix.server.manager.transfer.authorization;

import com.dravanix.exception.transfer.TransferAuthorizationFailedException;
import com.dravanix.model.transfer.ITransferTicket;

public interface ITransferTicketAuthorizationVoter {

    void authorize(ITransferTicket ticket) throws TransferAuthorizationFailedException;

    boolean supportsTicket(ITransferTicket transferTicket);
}
