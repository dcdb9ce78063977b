/*
 * Converts the verification of a new account into the tracking plan's "Account Verified" event,
 * carrying the verification method.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.ampli.AccountVerified;
import com.amplitude.ampli.Event;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.AccountVerifiedPipEvent;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * The constructor is private, so from is the only way to build this event.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AccountVerifiedAmpliEvent implements AmpliEvent {

    @NonNull String verificationMethod;

    public static AccountVerifiedAmpliEvent from(final AccountVerifiedPipEvent accountVerifiedPipEvent) {
        return new AccountVerifiedAmpliEvent(accountVerifiedPipEvent.getVerificationMethod());
    }

    @Override
    public Event buildEvent() {
        // The text goes into the plan's "Account Verified" event as is; nothing here checks it
        // against the plan's known methods.
        return AccountVerified.builder()
                .accountVerificationMethod(verificationMethod)
                .build();
    }
}
