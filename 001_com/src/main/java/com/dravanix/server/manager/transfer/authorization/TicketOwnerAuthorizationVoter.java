/*
 * Authorizes a transfer ticket only for the user who created it. The acting user is resolved by
 * ticket kind: download tickets go through FindLoggedInUser and all other tickets through the
 * logged-in user retriever. That user's uuid is then compared with the ticket's createdBy value. A
 * mismatch is logged and raised as an authorization failure that names both uuids.
 */
package com.dravanix.server.manager.transfer.authorization;

import com.dravanix.exception.transfer.TransferAuthorizationFailedException;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.authentication.ILoggedInUserRetriever;
import com.dravanix.server.manager.security.FindLoggedInUser;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Log4j2
public class TicketOwnerAuthorizationVoter implements ITransferTicketAuthorizationVoter {

    private final ILoggedInUserRetriever loggedInUserRetriever;
    private final FindLoggedInUser findLoggedInUser;

    // Only the user who created the ticket may use it; fails if no user is acting.
    @Override
    public void authorize(ITransferTicket ticket) throws TransferAuthorizationFailedException {
        // When no user can be resolved, the failure is an IllegalArgumentException rather than a
        // TransferAuthorizationFailedException.
        var loggedInUser = actingUser(ticket)
                .orElseThrow(() -> new IllegalArgumentException("No user is logged in. Access Denied."));
        // Ownership is decided by uuid: createdBy must equal the acting user's uuid exactly.
        if (!ticket.getCreatedBy().equals(loggedInUser.getUuid())) {
            String message = "Logged in user is not allowed to use "
                    + ticket.getClass().getSimpleName()
                    + " ["
                    + ticket.getUuid()
                    + "] because it was created by user ["
                    + ticket.getCreatedBy()
                    + "], but not by ["
                    + loggedInUser.getUuid()
                    + "]";
            log.info(message);
            throw new TransferAuthorizationFailedException(message);
        }
    }

    /**
     * Returns the user acting on the ticket. For download tickets the user is resolved via {@link FindLoggedInUser},
     * otherwise via the logged in user retriever.
     */
    private Optional<IUser> actingUser(ITransferTicket ticket) {
        if (ticket instanceof IDownloadTicket) {
            // A null from findLoggedInUser becomes an empty Optional, which authorize then
            // rejects.
            return Optional.ofNullable(findLoggedInUser.findLoggedInUser());
        }
        return loggedInUserRetriever.retrieveLoggedInUser();
    }

    @Override
    public boolean supportsTicket(ITransferTicket transferTicket) {
        return !IUploadTicket.class.isAssignableFrom(transferTicket.getClass()) ||
                !ISubmitTicket.class.isAssignableFrom(transferTicket.getClass());
    }
}
