/*
 * The e-mail address of a user account in the domain model. from trims and lowercases the text
 * the way stored addresses are kept, so it can be compared with and looked up among them, and
 * accepts it only as a well-formed address of at most 255 characters; otherwise it answers the
 * validation errors of the argument "user.email".
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.domain.commons.model.ArgumentNameCode;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.domain.commons.model.ValidationErrorCode;

import io.vavr.control.Either;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

@Getter
@EqualsAndHashCode
public final class SecutransferUserEmail {

    private static final int MAXIMUM_LENGTH = 255;

    private final String email;

    private SecutransferUserEmail(String email) {
        this.email = email;
    }

    /**
     * " Erika@Example.org " gives "erika@example.org"; "", "erika" and "erika@" fail. Addresses on
     * local hosts such as "admin@localhost" are accepted, since an installation may use them.
     */
    public static Either<ArgumentRelatedValidationErrors, SecutransferUserEmail> from(String email) {
        final String normalized = StringUtils.lowerCase(StringUtils.trim(email));
        if (StringUtils.isEmpty(normalized)) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.EMAIL, ValidationErrorCode.IS_EMPTY));
        }
        if (normalized.length() > MAXIMUM_LENGTH) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.EMAIL, ValidationErrorCode.EXCEEDS_MAXIMUM));
        }
        if (!EmailValidator.getInstance(true).isValid(normalized)) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.EMAIL, ValidationErrorCode.IS_NOT_VALID));
        }
        return Result.success(new SecutransferUserEmail(normalized));
    }

    @Override
    public String toString() {
        return email;
    }

    private enum Argument implements ArgumentNameCode {
        EMAIL;

        @Override
        public String getNameCode() {
            return "user.email";
        }
    }
}
