/*
 * Raised when a submit ticket was created for a submit box. The PIP client sends it as the
 * tracking plan's "SubmitBox Ticket Created" event: whether the box's owner created the ticket,
 * its zero-based security level, and the ids of the box and the ticket.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import java.util.UUID;

import lombok.NonNull;
import lombok.Value;

@Value
public class SubmitboxTicketCreatedPipEvent implements PipEvent {

    boolean createdByOwner;
    int securityLevel;
    @NonNull UUID submitboxId;
    @NonNull UUID submitboxTicketId;
}
