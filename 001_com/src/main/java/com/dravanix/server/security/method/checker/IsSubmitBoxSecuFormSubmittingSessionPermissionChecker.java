/*
 * Decides whether a mail to be registered (MailRESTWrapper) is the submission of the current submit
 * box submitting session: a mail of type SUBMITBOX, sent in a session of the submit box form, whose
 * SecuForm identifier names (as the mail API reads it) a submit ticket of the session's user, who
 * is logged in as that ticket's sender.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.dto.rest.wrapper.MailRESTWrapper;
import com.dravanix.model.IUser;
import com.dravanix.model.rest.DRAVANIXMail;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.server.persistence.submit.ISubmitTicketRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("isSubmitBoxSecuFormSubmittingSessionPermissionChecker")
@RequiredArgsConstructor
public class IsSubmitBoxSecuFormSubmittingSessionPermissionChecker extends SubmittingSessionPermissionChecker {

    private final ISubmitTicketRepository submitTicketRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        if (loggedInUser == null || !(argument instanceof MailRESTWrapper wrapper) || wrapper.getMail() == null
                || wrapper.getMail().getType() != DRAVANIXMail.MailType.SUBMITBOX
                || wrapper.getMail().getSecuFormIdentifier() == null || findSessionSecuFormOfKind().isEmpty()) {
            return false;
        }
        ISubmitTicket submitTicket = submitTicketRepository.findByUuid(wrapper.getMail().getSecuFormIdentifier());
        return submitTicket != null && submitTicket.getSender() != null
                && loggedInUser.getUuid().equals(submitTicket.getSender().getUuid());
    }

    @Override
    protected boolean forSubmitBox() {
        return true;
    }
}
