/*
 * Builds download tickets for transfers. createTicket ties each ticket to the commit threshold and
 * the currently logged-in user. supportsTicket lets a caller that chooses among
 * ITransferTicketFactory implementations pick this one for IDownloadTicket types.
 */
package com.dravanix.server.transfer.ticket;

import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.model.transfer.DownloadTicket;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

@Component
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@RequiredArgsConstructor
public class DownloadTicketFactory implements ITransferTicketFactory {

    FindLoggedInUser findLoggedInUser;

    @Override
    public ITransferTicket createTicket(long commitThreshold) {
        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        DownloadTicket data = new DownloadTicket(commitThreshold, loggedInUser);
        // Without a logged-in user, the ticket is still built, but no creator UUID is recorded.
        if (loggedInUser != null) {
            data.setCreatedBy(loggedInUser.getUuid());
        }
        return data;
    }

    @Override
    public boolean supportsTicket(Class<? extends ITransferTicket> ticketType){
        // Accepts IDownloadTicket and any subtype of it.
        return IDownloadTicket.class.isAssignableFrom(ticketType);
    }


}
