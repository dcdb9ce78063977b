/*
 * Maps an AuthenticationException raised during login to one of a fixed set of reason constants,
 * which AuditLoginFailed stores by name. The static of method does a pattern switch on the
 * exception type: it unwraps service exceptions that carry an authentication cause, reads the
 * failed type of AuthenticationFailedException, and returns OTHER for anything unrecognised.
 */
package com.dravanix.server.authentication.audit;

import com.dravanix.server.authentication.exception.aborting.AccountLockedAuthenticationException;
import com.dravanix.server.authentication.exception.aborting.CaptchaAuthenticationException;
import com.dravanix.server.authentication.exception.aborting.LicenseAuthenticationException;
import com.dravanix.server.authentication.exception.aborting.LoginRateLimitAuthenticationException;
import com.dravanix.server.security.domain.auth.infrastructure.AuthenticationFailedException;
import com.dravanix.server.security.domain.saml.infrastructure.SAMLException;

import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;

/**
 * The login-failure reasons recorded under {@link AuthenticationAuditColumn#LOGIN_FAILURE_REASON}
 * on a {@code USER_LOGIN_FAILED} audit row. Derived from the {@link AuthenticationException} the
 * login flow surfaced.
 *
 * @see AuditLoginFailed
 */
public enum LoginFailureReason {
	BAD_CREDENTIALS,
	INVALID_TOKEN,
	ACCOUNT_DISABLED,
	ACCOUNT_LOCKED,
	ACCOUNT_EXPIRED,
	CAPTCHA_INVALID,
	RATE_LIMITED,
	LICENSE_INVALID,
	/**
	 * IP_BLOCKED through TFA_REQUIRED come only from the failed type of an
	 * AuthenticationFailedException.
	 */
	IP_BLOCKED,
	OUTLOOK_BLOCKED,
	CLIENT_SUPERADMIN_BLOCKED,
	TFA_REQUIRED,
	SSO_FAILED,
	SERVICE_ERROR,
	OTHER;

	/**
	 * Maps a login {@link AuthenticationException} to the audited reason. A
	 * {@link org.springframework.security.authentication.AuthenticationServiceException AuthenticationServiceException}
	 * wrapping an {@link AuthenticationException} is unwrapped to that underlying reason.
	 */
	public static LoginFailureReason of(final AuthenticationException failure) {
		return switch (failure) {
			// This guarded case has to stay ahead of the unguarded AuthenticationServiceException
			// case, because Java rejects a guarded case placed after one that dominates it. The
			// recursion follows nested causes; e.g. a service exception wrapping another one that
			// wraps BadCredentialsException yields BAD_CREDENTIALS.
			case final AuthenticationServiceException e
				when e.getCause() instanceof final AuthenticationException cause -> of(cause);
			case BadCredentialsException ignored        -> BAD_CREDENTIALS;
			case InvalidBearerTokenException ignored    -> INVALID_TOKEN;
			case DisabledException ignored              -> ACCOUNT_DISABLED;
			case LockedException ignored                -> ACCOUNT_LOCKED;
			// Spring's LockedException and this AccountLockedAuthenticationException give the same
			// reason, so the audit row cannot tell them apart.
			case AccountLockedAuthenticationException ignored -> ACCOUNT_LOCKED;
			case AccountExpiredException ignored        -> ACCOUNT_EXPIRED;
			case CaptchaAuthenticationException ignored -> CAPTCHA_INVALID;
			case LoginRateLimitAuthenticationException ignored -> RATE_LIMITED;
			case LicenseAuthenticationException ignored -> LICENSE_INVALID;
			// Both SAML exception types collapse into SSO_FAILED.
			case SAMLException ignored                  -> SSO_FAILED;
			case Saml2AuthenticationException ignored   -> SSO_FAILED;
			// Reached only by service exceptions whose cause is absent or is not an
			// AuthenticationException; e.g. one wrapping an IOException gives SERVICE_ERROR.
			case AuthenticationServiceException ignored -> SERVICE_ERROR;
			// The inner switch has no default, so a constant added to the failed-type enum stops
			// this from compiling until it is mapped. The explicit null case returns OTHER instead
			// of throwing NullPointerException.
			case final AuthenticationFailedException failed -> switch (failed.getFailedType()) {
				case null                                -> OTHER;
				case IP_BLOCKED                          -> IP_BLOCKED;
				case OUTLOOK_BLOCKED                     -> OUTLOOK_BLOCKED;
				case CLIENT_SUPERADMIN_BLOCKED           -> CLIENT_SUPERADMIN_BLOCKED;
				case TFA_LOGIN_ACTIVE                    -> TFA_REQUIRED;
			};
			// Any exception type that no case above matches yields OTHER.
			default                                      -> OTHER;
		};
	}
}
