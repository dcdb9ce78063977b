/*
 * Checks the account behind an OAuth2 grant and gives the first reason to refuse it. It pulls the
 * user principal from the grant's Principal attribute, loads the user by UUID and runs fixed
 * checks in order. Each reason is returned as a short text label. It also gives the grant's
 * account to GrantCredentials when a fingerprint is being sealed.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.model.User;

import java.security.Principal;
import java.time.Instant;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.stereotype.Component;

/**
 * Resolves the user an OAuth2 grant belongs to and names why it should be refused.
 */
@Component
@AllArgsConstructor
public class GrantAccountCheck {

	private final FindUserByUuid findUserByUuid;


	/**
	 * Names the first account change that should end the grant, or empty if none.
	 */
	public Optional<String> reasonToRefuse(OAuth2Authorization authorization,
	                                       OAuth2Token presented) {
		Optional<UserPrincipal> principal = principalOf(authorization);
		if (principal.isEmpty()) {
			// Grants without a user principal are not checked.
			return Optional.empty();
		}
		// If a principal exists but no User is found, the reason is deletion; otherwise the result
		// of accountChange is passed on, and it may be empty.
		return find(principal.get().getUserUuid())
				.map(account -> accountChange(authorization, account, presented))
				.orElse(Optional.of("deletion"));
	}

	/** Resolves the account a grant belongs to. Empty if the grant holds no user principal. */
	public Optional<User> accountOf(OAuth2Authorization authorization) {
		return principalOf(authorization)
				.flatMap(principal -> find(principal.getUserUuid()));
	}

	static Optional<UserPrincipal> principalOf(OAuth2Authorization authorization) {
		// The principal counts only when the attribute is an Authentication whose principal is a
		// UserPrincipal.
		if (authorization.getAttribute(Principal.class.getName())
				instanceof Authentication authentication
				&& authentication.getPrincipal() instanceof UserPrincipal principal) {
			return Optional.of(principal);
		}
		return Optional.empty();
	}

	private static Optional<String> accountChange(OAuth2Authorization authorization,
	                                              User account, OAuth2Token presented) {
		// Only the first matching reason is given: deactivation, then reactivation, lock, rename
		// and finally password change.
		if (!account.isEnabled()) {
			return Optional.of("deactivation");
		}
		// Refuses tokens issued before the account was last enabled, so an account that was
		// switched off and back on doesn't revive older grants.
		if (issuedBefore(presented, account.getLastEnabled())) {
			return Optional.of("reactivation");
		}
		if (!account.isAccountNonLocked()) {
			return Optional.of("lock");
		}
		// The grant's principal name must still equal the account's current username.
		if (!account.getUsername().equals(authorization.getPrincipalName())) {
			return Optional.of("rename");
		}
		if (!GrantCredentials.stillHeld(authorization, account)) {
			return Optional.of("password change");
		}
		return Optional.empty();
	}

	private static boolean issuedBefore(OAuth2Token token, long lastEnabled) {
		Instant issuedAt = token.getIssuedAt();
		// Example: a token issued at millisecond 1000 with lastEnabled 2000 gives true. A token
		// with no issued-at never counts as earlier.
		return issuedAt != null && issuedAt.toEpochMilli() < lastEnabled;
	}

	private Optional<User> find(String userUuid) {
		// The instanceof test maps a null lookup result, or one that is not a User, to an empty
		// Optional.
		return this.findUserByUuid.findUserByUuid(userUuid) instanceof User user
				? Optional.of(user)
				: Optional.empty();
	}

}
