/*
 * A user obliged to two-factor login by SMS has no phone yet and must give one during login. The
 * no-argument form means no number was supplied; a reason such as "INVALID" says the number given
 * could not be used. The reason travels under the Reason key of the errors entry.
 */
package com.dravanix.server.authentication.exception.post;

import com.dravanix.util.HeaderUtil;

import java.util.Map;

import lombok.Getter;

@Getter
public class TfaSmsPhoneRegistrationException extends PostAuthenticationCheckException {

    public static final String REASON_HEADER_PARAMETER = "Reason";

    private final String reason;

    public TfaSmsPhoneRegistrationException() {
        this(null);
    }

    public TfaSmsPhoneRegistrationException(final String reason) {
        super(reason == null ? "A phone number is required for two-factor login by SMS."
                : "The phone number for two-factor login by SMS is not usable: " + reason);
        this.reason = reason;
    }

    @Override
    public PostAuthenticationCheckException.AuthenticationErrorsEntry convertToErrorsEntry() {
        return reason == null
                ? new AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.TFA_SMS_PHONE_REGISTRATION_REQUIRED)
                : new AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.TFA_SMS_PHONE_REGISTRATION_REQUIRED,
                        Map.of(REASON_HEADER_PARAMETER, reason));
    }
}
