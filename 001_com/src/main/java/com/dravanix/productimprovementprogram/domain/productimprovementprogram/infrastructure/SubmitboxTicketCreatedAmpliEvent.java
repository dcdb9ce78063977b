/*
 * Converts an application-level submitbox ticket event into an Amplitude tracking event. `from`
 * copies the four fields into an immutable value, and `buildEvent` maps them onto the generated
 * `SubmitBoxTicketCreated` builder. Along the way the box id becomes its string form, the ticket
 * id becomes a hash, and the numeric security level becomes an enum constant.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.ampli.Event;
import com.amplitude.ampli.SubmitBoxTicketCreated;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.SubmitboxTicketCreatedPipEvent;
import com.dravanix.util.HashUtil;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SubmitboxTicketCreatedAmpliEvent implements AmpliEvent {
    boolean isCreatedByOwner;
    int securityLevel;
    @NonNull UUID submitboxId;

    @NonNull UUID submitboxTicketId;

    public static SubmitboxTicketCreatedAmpliEvent from(final SubmitboxTicketCreatedPipEvent submitboxTicketCreatedPipEvent) {
        return new SubmitboxTicketCreatedAmpliEvent(
                submitboxTicketCreatedPipEvent.isCreatedByOwner(),
                submitboxTicketCreatedPipEvent.getSecurityLevel(),
                submitboxTicketCreatedPipEvent.getSubmitboxId(),
                submitboxTicketCreatedPipEvent.getSubmitboxTicketId()
        );
    }

    @Override
    public Event buildEvent() {
        return SubmitBoxTicketCreated.builder()
                .createdByOwner(isCreatedByOwner)
                .securityLevel(parseSecurityLevel(securityLevel))
                .submitboxId(submitboxId.toString())
                .submitboxTicketId(hash(submitboxTicketId))
                .build();
    }

    /**
     * Only the ticket id is hashed; the box id is sent as plain text. The hash is taken over the
     * UUID's canonical string with the algorithm name `SHA-256`, so the same ticket always yields
     * the same value.
     */
    private static String hash(final UUID ticketId) {
        return HashUtil.createUntypedHash(ticketId.toString(), "SHA-256");
    }

    /**
     * Maps the zero-based level to the one-based constant; for example 2 gives `LEVEL3`.
     */
    private static SubmitBoxTicketCreated.SecurityLevel parseSecurityLevel(final int securityLevel) {
        return switch (securityLevel) {
            case 0 -> SubmitBoxTicketCreated.SecurityLevel.LEVEL1;
            case 1 -> SubmitBoxTicketCreated.SecurityLevel.LEVEL2;
            case 2 -> SubmitBoxTicketCreated.SecurityLevel.LEVEL3;
            case 3 -> SubmitBoxTicketCreated.SecurityLevel.LEVEL4;
            // Any value outside 0 to 3 yields null, which is passed to the builder unchanged.
            default -> null;
        };
    }

}
