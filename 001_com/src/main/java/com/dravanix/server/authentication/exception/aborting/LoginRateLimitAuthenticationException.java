/*
 * Ends a login that a login rate-limit bucket refused because it has no token left. It carries the
 * whole seconds until the bucket refills, which the failure handler sends as Retry-After.
 */
package com.dravanix.server.authentication.exception.aborting;

import lombok.Getter;

@Getter
public class LoginRateLimitAuthenticationException extends LoginAbortingAuthenticationException {

    private final long retryAfterSeconds;

    public LoginRateLimitAuthenticationException(long retryAfterSeconds) {
        super("Too many login attempts, retry after " + retryAfterSeconds + " seconds");
        this.retryAfterSeconds = retryAfterSeconds;
    }
}
