/*
 * The user to be impersonated. It must be enabled, not protected from impersonation (system
 * accounts, super/root administrators, administrative roles) and hold ROLE_UI_USER; the
 * impersonation then carries exactly the target's own role names.
 */
package com.dravanix.secuauth.domain.impersonation.model;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;
import com.dravanix.secuauth.domain.impersonation.model.ImpersonationError.Reason;
import com.dravanix.util.SecurityUtil;

import io.vavr.control.Either;

import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class ImpersonationTarget {

    static final String REQUIRED_ROLE = "ROLE_UI_USER";

    private final IUser user;

    /** The authorities an impersonation of the target is granted. */
    public record Authorities(List<String> asList) {
    }

    public static ImpersonationTarget from(IUser user) {
        return new ImpersonationTarget(user);
    }

    public Either<ImpersonationError, Authorities> canBeImpersonated() {
        if (!user.isEnabled()) {
            return Result.fail(new ImpersonationError(Reason.TARGET_DISABLED));
        }
        if (SecurityUtil.isProtectedFromImpersonation(user)) {
            return Result.fail(new ImpersonationError(Reason.TARGET_PROTECTED));
        }
        if (!user.isMemberOfRole(REQUIRED_ROLE)) {
            return Result.fail(new ImpersonationError(Reason.TARGET_MISSING_REQUIRED_ROLE));
        }
        return Result.success(new Authorities(user.getRoles().stream().map(IRole::getName).sorted().toList()));
    }
}
