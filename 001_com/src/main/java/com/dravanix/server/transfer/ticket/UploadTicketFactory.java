/*
 * Builds upload tickets for transfers, sent by the logged-in user, who is also recorded as their
 * creator. It serves every ticket type that a plain upload ticket satisfies.
 */
package com.dravanix.server.transfer.ticket;

import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.model.transfer.UploadTicket;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class UploadTicketFactory implements ITransferTicketFactory {

    private final FindLoggedInUser findLoggedInUser;

    @Override
    public ITransferTicket createTicket(long commitThreshold) {
        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        UploadTicket ticket = new UploadTicket(commitThreshold, loggedInUser);
        if (loggedInUser != null) {
            ticket.setCreatedBy(loggedInUser.getUuid());
        }
        return ticket;
    }

    @Override
    public boolean supportsTicket(Class<? extends ITransferTicket> ticketType) {
        return ticketType.isAssignableFrom(UploadTicket.class);
    }
}
