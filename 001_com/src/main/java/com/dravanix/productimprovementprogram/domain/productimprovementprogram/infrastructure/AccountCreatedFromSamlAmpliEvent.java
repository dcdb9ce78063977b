/*
 * Converts the SAML login's account-created event into the tracking plan's "Account Created"
 * event. The account signs in through the identity provider, and no referrer led to it.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.ampli.AccountCreated;
import com.amplitude.ampli.Event;

import lombok.Value;

@Value
public class AccountCreatedFromSamlAmpliEvent implements AmpliEvent {

    @Override
    public Event buildEvent() {
        return AccountCreated.builder()
                .accountType(AccountCreated.AccountType.SAML)
                .registrationReferrer(AccountCreated.RegistrationReferrer.NONE)
                .build();
    }
}
