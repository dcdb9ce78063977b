/*
 * A role a user group grants, by its authority name such as ROLE_SECUROOMS_USER. from accepts a
 * name that starts with "ROLE_" and answers the validation errors of the argument "group.role"
 * for a blank name or one without that prefix.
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
public final class SecutransferUserGroupRole {

    private static final String ROLE_PREFIX = "ROLE_";

    private final String name;

    private SecutransferUserGroupRole(String name) {
        this.name = name;
    }

    public static Either<ArgumentRelatedValidationErrors, SecutransferUserGroupRole> from(String name) {
        if (StringUtils.isBlank(name)) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.GROUP_ROLE, ValidationErrorCode.IS_EMPTY));
        }
        if (!name.startsWith(ROLE_PREFIX) || name.length() == ROLE_PREFIX.length()) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.GROUP_ROLE, ValidationErrorCode.IS_NOT_VALID));
        }
        return Result.success(new SecutransferUserGroupRole(name));
    }

    @Override
    public String toString() {
        return name;
    }

    private enum Argument implements ArgumentNameCode {
        GROUP_ROLE;

        @Override
        public String getNameCode() {
            return "group.role";
        }
    }
}
