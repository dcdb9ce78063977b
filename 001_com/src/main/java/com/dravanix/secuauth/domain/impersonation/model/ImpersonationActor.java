/*
 * The logged-in user who asks to act as another user. Only a real (non-anonymous) authenticated
 * login makes an actor; it may impersonate when it holds ROLE_ADMIN and is not itself an
 * impersonation already.
 */
package com.dravanix.secuauth.domain.impersonation.model;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.secuauth.domain.impersonation.model.ImpersonationError.Reason;
import com.dravanix.server.security.ImpersonationAuditContext;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Wraps the caller's Authentication and decides in two steps whether it may start an
 * impersonation: from() rejects missing, unauthenticated or anonymous logins, then
 * canImpersonate() checks the wrapped login. Both return an Either with the failure on the left,
 * so callers can chain them; the private constructor means an actor exists only after from()
 * succeeded.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class ImpersonationActor {

    static final String REQUIRED_AUTHORITY = "ROLE_ADMIN";

    private final Authentication authentication;

    public static Either<String, ImpersonationActor> from(Authentication authentication) {
        // isAuthenticated() alone would let an anonymous token through, since it also reports
        // true, so the trust resolver rules it out.
        if (authentication == null || !authentication.isAuthenticated()
                || new AuthenticationTrustResolverImpl().isAnonymous(authentication)) {
            return Result.fail("no authenticated actor");
        }
        return Result.success(new ImpersonationActor(authentication));
    }

    public Either<ImpersonationError, ImpersonationActor> canImpersonate() {
        // Checked before the authority, so an admin already acting as another user gets
        // ACTOR_ALREADY_IMPERSONATED and cannot stack impersonations.
        if (ImpersonationAuditContext.impersonationDetails(authentication) != null) {
            return Result.fail(new ImpersonationError(Reason.ACTOR_ALREADY_IMPERSONATED));
        }
        boolean authorized = authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(REQUIRED_AUTHORITY::equals);
        return authorized ? Result.success(this) : Result.fail(new ImpersonationError(Reason.ACTOR_MISSING_REQUIRED_AUTHORITY));
    }
}
