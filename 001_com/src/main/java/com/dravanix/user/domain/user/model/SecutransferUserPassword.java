/*
 * A new password a user chose, in plain text until the listener that stores it hashes it. It is
 * never written out: its text forms mask the value, so an event carrying it can be logged.
 * Whether the password meets the password policy is checked apart from this value.
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.domain.commons.model.ArgumentNameCode;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.domain.commons.model.ValidationErrorCode;

import io.vavr.control.Either;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

@Getter
public final class SecutransferUserPassword {

    /**
     * The longest password taken, as for any plaintext password of the server.
     */
    private static final int MAXIMUM_LENGTH = 200;

    private final Password password;

    private SecutransferUserPassword(Password password) {
        this.password = password;
    }

    /**
     * A blank password fails with IS_EMPTY, one over 200 characters with EXCEEDS_MAXIMUM.
     */
    public static Either<ArgumentRelatedValidationErrors, SecutransferUserPassword> from(String password) {
        if (StringUtils.isBlank(password)) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.PASSWORD, ValidationErrorCode.IS_EMPTY));
        }
        if (password.length() > MAXIMUM_LENGTH) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.PASSWORD, ValidationErrorCode.EXCEEDS_MAXIMUM));
        }
        return Result.success(new SecutransferUserPassword(new Password(password)));
    }

    @Override
    public String toString() {
        return "SecutransferUserPassword(****)";
    }

    /**
     * The plain text of the password.
     */
    public record Password(@NonNull String value) {

        @Override
        public String toString() {
            return "Password[****]";
        }
    }

    private enum Argument implements ArgumentNameCode {
        PASSWORD;

        @Override
        public String getNameCode() {
            return "user.password";
        }
    }
}
