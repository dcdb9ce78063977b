/*
 * Converts a completed sign-up into the tracking plan's "Account Created" event: the account type
 * and, as the registration referrer, the data room invitation or none. A sign-up as the recipient
 * of a delivery sends no referrer, since the plan's delivery referrers name a security level the
 * sign-up does not carry.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.ampli.AccountCreated;
import com.amplitude.ampli.Event;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.UserSignedUpPipEvent;
import com.dravanix.user.domain.user.model.SignUpSource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UserSignedUpAmpliEvent implements AmpliEvent {

    @NonNull AccountCreated.AccountType accountType;
    AccountCreated.@Nullable RegistrationReferrer registrationReferrer;

    public static UserSignedUpAmpliEvent from(final UserSignedUpPipEvent userSignedUpPipEvent) {
        final AccountCreated.AccountType accountType = switch (userSignedUpPipEvent.getAccountType()) {
            case EMAIL -> AccountCreated.AccountType.EMAIL;
            case LDAP -> AccountCreated.AccountType.LDAP;
            case SAML -> AccountCreated.AccountType.SAML;
        };
        return new UserSignedUpAmpliEvent(accountType, registrationReferrer(userSignedUpPipEvent.getSignUpSource()));
    }

    @Override
    public Event buildEvent() {
        final AccountCreated.IBuild builder = AccountCreated.builder().accountType(accountType);
        if (registrationReferrer != null) {
            builder.registrationReferrer(registrationReferrer);
        }
        return builder.build();
    }

    private static AccountCreated.@Nullable RegistrationReferrer registrationReferrer(final SignUpSource signUpSource) {
        return switch (signUpSource) {
            case SELF_REGISTRATION, SAML_SIGNUP -> AccountCreated.RegistrationReferrer.NONE;
            case DATAROOM_INVITE_SIGNUP -> AccountCreated.RegistrationReferrer.DATAROOM_INVITE;
            case DELIVERY_SIGNUP, DELIVERY_SIGNUP_WITHOUT_PROOF -> null;
        };
    }
}
