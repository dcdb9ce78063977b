/*
 * The text that tells a sender, in one language, what the password policy regex asks for. It
 * must not be blank; a failure is reported under the field code of its language.
 */
package com.dravanix.secumails.domain.configurations.model;

import com.dravanix.domain.commons.model.ArgumentNameCode;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.ValidationErrorCode;

import io.vavr.control.Either;

import lombok.Value;

@Value
public class PasswordPolicyHint {

    String value;

    public static Either<ArgumentRelatedValidationErrors, PasswordPolicyHint> from(String hint, ArgumentNameCode field) {
        if (hint == null || hint.isBlank()) {
            return Either.left(ArgumentRelatedValidationErrors.from(field, ValidationErrorCode.IS_EMPTY));
        }
        return Either.right(new PasswordPolicyHint(hint));
    }
}
