/*
 * Holds an authenticated user's identity (UUID, username, e-mail), a fixed set of authorities
 * built from role names, an enabled flag and an optional session revision, for use as a Spring
 * Security principal. Every field is final and set once in the constructor, and the authority set
 * is frozen with Set.copyOf, so it cannot be changed afterwards. getName and toString both return
 * the username, and getPassword always throws.
 */
package com.dravanix.server.authentication;

import java.io.Serial;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The authenticated principal.
 *
 * <p>Implements Spring Security's {@link UserDetails} and {@link AuthenticatedPrincipal} (the
 * standard non-credential principal marker). It carries no password.
 */
@Getter
@NullMarked
public final class UserPrincipal implements UserDetails, AuthenticatedPrincipal {

	@Serial
	private static final long serialVersionUID = 1L;

	private final String userUuid;

	private final String username;

	private final String email;

	private final Set<SimpleGrantedAuthority> authorities;

	private final boolean enabled;

	/**
	 * Revision of the authenticating user session; {@code null} when none was supplied.
	 */
	private final @Nullable String sessionRevision;

	/**
	 * Builds a principal. Any {@code ROLE_} prefix on {@code roleNames} is left untouched;
	 * callers are responsible for passing already-prefixed names if that is the intent.
	 */
	public UserPrincipal(final String userUuid,
						 final String username,
						 final String email,
						 final Collection<String> roleNames,
						 final boolean enabled) {
		// Delegates with a null session revision, so principals built this way report no revision.
		this(userUuid, username, email, roleNames, enabled, null);
	}

	/** As {@link #UserPrincipal(String, String, String, Collection, boolean)} plus a session revision. */
	public UserPrincipal(final String userUuid,
						 final String username,
						 final String email,
						 final Collection<String> roleNames,
						 final boolean enabled,
						 final @Nullable String sessionRevision) {
		this.sessionRevision = sessionRevision;
		this.userUuid = userUuid;
		this.username = username;
		this.email = email;
		// The LinkedHashSet drops duplicate role names before the copy; e.g. roles [ADMIN, ADMIN,
		// USER] give two authorities. The unmodifiable set from Set.copyOf has unspecified
		// iteration order.
		final Set<SimpleGrantedAuthority> auths = new LinkedHashSet<>();
		for (final String roleName : roleNames) {
			auths.add(new SimpleGrantedAuthority(roleName));
		}
		this.authorities = Set.copyOf(auths);
		this.enabled = enabled;
	}

	@Override
	public String getPassword() {
		// Throws on every call, so any code that reads a password from this UserDetails fails at
		// run time.
		throw new UnsupportedOperationException("UserPrincipal carries no credentials; getPassword() must not be called");
	}

	@Override
	public String getName() {
		// The principal's name and its username are always the same value.
		return getUsername();
	}

	@Override
	public String toString() {
		// Returns only the username, so logging the principal shows no e-mail, roles or UUID.
		return getName();
	}
}
