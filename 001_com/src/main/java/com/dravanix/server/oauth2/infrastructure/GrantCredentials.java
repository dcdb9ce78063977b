/*
 * Writes a fingerprint of the account's credentials into a grant's attributes once, and later
 * compares it with the account's current fingerprint. A grant that doesn't match is treated as
 * belonging to credentials that have since changed.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.model.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;

/**
 * Seals a fingerprint of the account's credentials into a grant, so the grant can be refused
 * once those credentials change.
 */
public final class GrantCredentials {

	/**
	 * The attribute key is based on the class name.
	 */
	static final String FINGERPRINT_ATTRIBUTE =
			GrantCredentials.class.getName() + ".fingerprint";

	private GrantCredentials() {
	}

	public static OAuth2Authorization record(OAuth2Authorization authorization,
	                                         Supplier<Optional<User>> account) {
		// Once sealed, a grant keeps its first fingerprint, and the account supplier is not called
		// at all.
		if (authorization.getAttribute(FINGERPRINT_ATTRIBUTE) != null) {
			return authorization; // Already sealed
		}

		// If no account or no fingerprint is found, the grant is returned unchanged; otherwise a
		// copy is built with the fingerprint added.
		return account.get()
				.flatMap(User::credentialsFingerprint)
				.map(fingerprint -> OAuth2Authorization.from(authorization)
						.attribute(FINGERPRINT_ATTRIBUTE, fingerprint)
						.build())
				.orElse(authorization);
	}

	public static boolean stillHeld(OAuth2Authorization authorization, User account) {
		String sealed = authorization.getAttribute(FINGERPRINT_ATTRIBUTE);
		Optional<String> current = account.credentialsFingerprint();
		// A grant without a sealed fingerprint holds only while the account has none either.
		if (sealed == null) {
			return current.isEmpty();
		}
		return current
				.map(value -> MessageDigest.isEqual(
						sealed.getBytes(StandardCharsets.UTF_8),
						value.getBytes(StandardCharsets.UTF_8)))
				.orElse(false);
	}

}
