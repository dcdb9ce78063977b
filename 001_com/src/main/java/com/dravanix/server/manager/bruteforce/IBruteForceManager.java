/*
 * Counts failed logins per account or identifier and protects an account whose failures pass the
 * configured maximum by locking or disabling it. A successful login, an unlock or a password reset
 * clears the counts again.
 */
package com.dravanix.server.manager.bruteforce;

import com.dravanix.server.info.AuthenticationFailureInfo;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface IBruteForceManager {

    /**
     * Counts a failed login for the identifier, a username or an e-mail address, and triggers the
     * protection when the failures pass the maximum.
     *
     * @param logInfo what to report about the attempt, e.g. its remote address
     */
    void registerAuthenticationFailure(String authIdentifier, String logInfo);

    /**
     * Counts a failed login that was answered to the caller and tells whether the identifier has
     * now failed more often than allowed.
     */
    boolean registerAnsweredFailure(String authIdentifier);

    /**
     * Forgets the failures of the identifier after a successful login; the user uuid, where known,
     * names the account they were counted for.
     */
    void registerAuthenticationSuccess(String authIdentifier, @Nullable String userUuid);

    /**
     * The failure chains currently counted.
     */
    List<AuthenticationFailureInfo> getCurrentAuthenticationFailures();

    /**
     * Forgets the answered failures of the identifiers.
     *
     * @param reason why, for the metrics
     */
    void clearAnsweredFailures(Collection<String> authIdentifiers, String reason);

    /**
     * Forgets the failures counted for the account unless one of them happened after the cutoff.
     *
     * @param cutoff epoch milliseconds
     * @param reason why, for the metrics
     */
    void clearAuthenticationFailuresBefore(String userUuid, long cutoff, String reason);
}
