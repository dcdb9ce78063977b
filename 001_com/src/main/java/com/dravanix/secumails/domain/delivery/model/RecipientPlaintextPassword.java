/*
 * Wraps a recipient's plaintext password that passed basic checks; the private constructor makes
 * from the only way to build one, and failures come back as a ValidationError on the left of an
 * Either instead of as an exception.
 */
package com.dravanix.secumails.domain.delivery.model;

import com.dravanix.domain.commons.model.ValidationConstraintName;
import com.dravanix.domain.commons.model.ValidationError;
import com.dravanix.domain.commons.model.ValidationErrorCode;

import io.vavr.control.Either;

import lombok.Getter;
import lombok.NonNull;

import org.jetbrains.annotations.NotNull;

public class RecipientPlaintextPassword {

    public static final int MAX_LENGTH = 200;

    @Getter
    @NonNull
    private final String value;

    private RecipientPlaintextPassword(@NotNull String value) {
        this.value = value;
    }

    public static Either<ValidationError, RecipientPlaintextPassword> from(String password) {
        // Null, empty and whitespace-only input all give IS_EMPTY, so a password made only of
        // spaces is never accepted.
        if (password == null || password.isBlank()) {
            return Either.left(ValidationError.from(ValidationErrorCode.IS_EMPTY));
        }

        // Length counts UTF-16 chars: 200 passes, while 201 gives EXCEEDS_MAXIMUM with the
        // MAX_LENGTH constraint and the limit "200".
        if (password.length() > MAX_LENGTH) {
            return Either.left(ValidationError.from(
                    ValidationErrorCode.EXCEEDS_MAXIMUM,
                    ValidationConstraintName.MAX_LENGTH,
                    String.valueOf(MAX_LENGTH)));
        }

        return Either.right(new RecipientPlaintextPassword(password));
    }

}
