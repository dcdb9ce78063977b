/*
 * Builds submit tickets for uploads through a submit box. The sender is attached later by the
 * submit manager; the logged-in user, if there is one, is recorded as the ticket's creator. It
 * serves ISubmitTicket and its subtypes only, so plain upload tickets stay with UploadTicketFactory.
 */
package com.dravanix.server.transfer.ticket;

import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.model.transfer.SubmitTicket;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SubmitTicketFactory implements ITransferTicketFactory {

    private final FindLoggedInUser findLoggedInUser;

    @Override
    public ITransferTicket createTicket(long commitThreshold) {
        SubmitTicket ticket = new SubmitTicket(commitThreshold);
        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        if (loggedInUser != null) {
            ticket.setCreatedBy(loggedInUser.getUuid());
        }
        return ticket;
    }

    @Override
    public boolean supportsTicket(Class<? extends ITransferTicket> ticketType) {
        return ISubmitTicket.class.isAssignableFrom(ticketType);
    }
}
