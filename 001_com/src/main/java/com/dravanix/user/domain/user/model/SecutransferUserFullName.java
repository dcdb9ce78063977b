/*
 * The first and last name of a user account. Either part may be missing (null), as for accounts
 * made for recipients who never gave their name. from checks both parts together against the
 * user table's 255 characters and answers every failed part's validation errors at once.
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.domain.commons.model.ArgumentNameCode;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.domain.commons.model.ValidationErrorCode;

import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Getter
@EqualsAndHashCode
@ToString
public final class SecutransferUserFullName {

    private static final int MAXIMUM_LENGTH = 255;

    private final @Nullable String firstName;
    private final @Nullable String lastName;

    private SecutransferUserFullName(@Nullable String firstName, @Nullable String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * A too long first name and a too long last name give two errors, first name first.
     */
    public static Either<List<ArgumentRelatedValidationErrors>, SecutransferUserFullName> from(@Nullable String firstName, @Nullable String lastName) {
        final List<ArgumentRelatedValidationErrors> errors = new ArrayList<>();
        if (firstName != null && firstName.length() > MAXIMUM_LENGTH) {
            errors.add(ArgumentRelatedValidationErrors.from(Argument.FIRST_NAME, ValidationErrorCode.EXCEEDS_MAXIMUM));
        }
        if (lastName != null && lastName.length() > MAXIMUM_LENGTH) {
            errors.add(ArgumentRelatedValidationErrors.from(Argument.LAST_NAME, ValidationErrorCode.EXCEEDS_MAXIMUM));
        }
        if (!errors.isEmpty()) {
            return Result.fail(List.copyOf(errors));
        }
        return Result.success(new SecutransferUserFullName(firstName, lastName));
    }

    private enum Argument implements ArgumentNameCode {
        FIRST_NAME("user.firstName"),
        LAST_NAME("user.lastName");

        private final String nameCode;

        Argument(String nameCode) {
            this.nameCode = nameCode;
        }

        @Override
        public String getNameCode() {
            return nameCode;
        }
    }
}
