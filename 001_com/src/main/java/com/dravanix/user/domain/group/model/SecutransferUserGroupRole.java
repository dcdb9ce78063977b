/*
 * A role a user group grants, by its authority name such as ROLE_SECUROOMS_USER or a module's
 * config.group.secupass. from accepts any non-blank name and answers the validation error of the
 * argument "group.role" for a blank one.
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

    private final String name;

    private SecutransferUserGroupRole(String name) {
        this.name = name;
    }

    public static Either<ArgumentRelatedValidationErrors, SecutransferUserGroupRole> from(String name) {
        if (StringUtils.isBlank(name)) {
            return Result.fail(ArgumentRelatedValidationErrors.from(Argument.GROUP_ROLE, ValidationErrorCode.IS_EMPTY));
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
