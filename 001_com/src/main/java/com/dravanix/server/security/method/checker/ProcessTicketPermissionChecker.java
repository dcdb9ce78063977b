/*
 * Decides whether the logged-in user may finish (delete) a process ticket, given by uuid: the
 * ticket must exist and belong to the user, as the process pages run logged in as the ticket's
 * user.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IProcessTicket;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("processTicketPermissionChecker")
@RequiredArgsConstructor
public class ProcessTicketPermissionChecker extends BasePermissionChecker {

    private final IProcessTicketRepository processTicketRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String processTicketUuid = extractUuidFromArgument(argument, getArgumentType());
        IProcessTicket processTicket = processTicketUuid == null ? null : processTicketRepository.findByUuid(processTicketUuid);
        return processTicket != null && loggedInUser.getUuid().equals(processTicket.getUserUuid());
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IProcessTicket.class;
    }
}
