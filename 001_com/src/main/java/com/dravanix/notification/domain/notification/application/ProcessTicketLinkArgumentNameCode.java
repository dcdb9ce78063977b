/*
 * Names the argument a failed process-ticket link is about, for the validation errors of the
 * notifications that link to a process ticket: the ticket they were to link to does not exist.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentNameCode;

public enum ProcessTicketLinkArgumentNameCode implements ArgumentNameCode {
    TICKET_DOESNT_EXIST;

    @Override
    public String getNameCode() {
        return "processTicket";
    }
}
