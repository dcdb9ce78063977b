/*
 * Why an actor may not impersonate, or a target may not be impersonated.
 */
package com.dravanix.secuauth.domain.impersonation.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ImpersonationError {

    public enum Reason {
        ACTOR_MISSING_REQUIRED_AUTHORITY,
        ACTOR_ALREADY_IMPERSONATED,
        TARGET_DISABLED,
        TARGET_PROTECTED,
        TARGET_MISSING_REQUIRED_ROLE
    }

    private final Reason reason;
}
