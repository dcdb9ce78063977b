/*
 * Turns an authentication into the login name and remote address that the login rate limits are
 * keyed on. It returns nothing for anything that is not an unauthenticated password login.
 */
package com.dravanix.server.authentication.pre;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * A single login attempt: the identifier the caller supplied and the remote address it came from.
 *
 * <p>Either part can be absent: a blank name or a blank remote address is stored as null. Every
 * consumer must therefore treat both fields as optional.
 */
public record LoginAttempt(@Nullable String identifier, @Nullable String remoteAddress) {

    /**
     * @return the attempt carried by the given authentication, or empty when it is not a login attempt
     */
    public static Optional<LoginAttempt> of(Authentication authentication, HttpServletRequest request) {
        // Only an unauthenticated username/password token whose credentials are a character
        // sequence counts as an attempt; authenticated tokens and other token types yield empty.
        if (!(authentication instanceof UsernamePasswordAuthenticationToken token)
                || token.isAuthenticated()
                || !(token.getCredentials() instanceof CharSequence)) {
            return Optional.empty();
        }

        var identifier = StringUtils.trimToNull(token.getName());
        var remoteAddress = StringUtils.trimToNull(remoteAddress(token, request));
        // An attempt with neither part could not draw on a budget in either dimension, so it is
        // dropped; with one part present, the other dimension just sees null.
        if (identifier == null && remoteAddress == null) {
            return Optional.empty();
        }
        return Optional.of(new LoginAttempt(identifier, remoteAddress));
    }

    private static String remoteAddress(Authentication authentication, HttpServletRequest request) {
        // The address recorded in the web authentication details takes precedence over the
        // request's own remote address.
        return authentication.getDetails() instanceof WebAuthenticationDetails details
                ? details.getRemoteAddress()
                : request.getRemoteAddr();
    }
}
