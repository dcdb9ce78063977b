/*
 * Raised when a submit ticket was created for a submit box: which box (null for a box without a
 * uuid) and ticket, who sends through it, whether the box's own recipient created it and was
 * mailed the key, the ticket's security level, the PIP session and device of the request, and when.
 */
package com.dravanix.secuform.domain.submitbox.model;

import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipDeviceId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipSessionId;
import com.dravanix.server.model.User;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SubmitBoxTicketCreated {

    @Nullable UUID submitboxId;
    @NonNull UUID submitboxTicketId;
    @NonNull User sender;
    boolean createdByOwner;
    int securityLevel;
    @NonNull PipSessionId pipSessionId;
    @NonNull PipDeviceId pipDeviceId;
    @NonNull Instant when;

    public static SubmitBoxTicketCreated now(@Nullable UUID submitboxId, UUID submitboxTicketId, User sender, boolean createdByOwner,
                                             int securityLevel, PipSessionId pipSessionId, PipDeviceId pipDeviceId) {
        return new SubmitBoxTicketCreated(submitboxId, submitboxTicketId, sender, createdByOwner, securityLevel, pipSessionId, pipDeviceId,
                Instant.now());
    }
}
