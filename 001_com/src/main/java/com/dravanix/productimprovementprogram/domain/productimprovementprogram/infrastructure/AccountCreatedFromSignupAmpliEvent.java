/*
 * Converts the sign-up's account-created event into the tracking plan's "Account Created" event.
 * An account from the sign-up signs in with its e-mail address, and no referrer led to it.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.ampli.AccountCreated;
import com.amplitude.ampli.Event;

import lombok.Value;

@Value
public class AccountCreatedFromSignupAmpliEvent implements AmpliEvent {

    @Override
    public Event buildEvent() {
        return AccountCreated.builder()
                .accountType(AccountCreated.AccountType.EMAIL)
                .registrationReferrer(AccountCreated.RegistrationReferrer.NONE)
                .build();
    }
}
