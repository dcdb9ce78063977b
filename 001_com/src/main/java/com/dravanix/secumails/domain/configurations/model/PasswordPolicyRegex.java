/*
 * The regular expression a level-1 delivery password must match. from accepts only a non-blank
 * text that compiles as a Java regex; failures are reported under the REGEX field code.
 */
package com.dravanix.secumails.domain.configurations.model;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.ValidationErrorCode;

import io.vavr.control.Either;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.Value;

@Value
public class PasswordPolicyRegex {

    Pattern value;

    public static Either<ArgumentRelatedValidationErrors, PasswordPolicyRegex> from(String regex) {
        if (regex == null || regex.isBlank()) {
            return Either.left(ArgumentRelatedValidationErrors.from(PasswordProtectionConfigurationValues.REGEX, ValidationErrorCode.IS_EMPTY));
        }
        try {
            return Either.right(new PasswordPolicyRegex(Pattern.compile(regex)));
        } catch (PatternSyntaxException e) {
            return Either.left(ArgumentRelatedValidationErrors.from(PasswordProtectionConfigurationValues.REGEX, ValidationErrorCode.IS_NOT_VALID));
        }
    }
}
