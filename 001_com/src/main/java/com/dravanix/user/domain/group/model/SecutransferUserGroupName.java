/*
 * The name of a user group in the domain model, such as GROUP_EMPLOYEE. from accepts a name that
 * is not blank and fits the group table's 255 characters, and answers the validation errors of
 * the argument "group.name" otherwise.
 */
package com.dravanix.user.domain.group.model;

import com.dravanix.domain.commons.model.ArgumentNameCode;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.domain.commons.model.ValidationErrorCode;

import io.vavr.control.Either;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
@EqualsAndHashCode
public final class SecutransferUserGroupName {

    private static final int MAXIMUM_LENGTH = 255;

    private final String name;

    private SecutransferUserGroupName(String name) {
        this.name = name;
    }

    public static Either<ArgumentRelatedValidationErrors, SecutransferUserGroupName> from(String name) {
        if (StringUtils.isBlank(name)) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.GROUP_NAME, ValidationErrorCode.IS_EMPTY));
        }
        if (name.length() > MAXIMUM_LENGTH) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.GROUP_NAME, ValidationErrorCode.EXCEEDS_MAXIMUM));
        }
        return Result.success(new SecutransferUserGroupName(name));
    }

    @Override
    public String toString() {
        return name;
    }

    private enum Argument implements ArgumentNameCode {
        GROUP_NAME;

        @Override
        public String getNameCode() {
            return "group.name";
        }
    }
}
