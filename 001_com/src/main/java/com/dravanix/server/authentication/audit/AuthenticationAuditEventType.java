/*
 * Lists the authentication audit event types and tags every one of them with the same domain
 * string.
 */
package com.dravanix.server.authentication.audit;

import com.dravanix.audit.domain.model.AuditEventType;

/**
 * Event-type catalogue for the <em>authentication</em> domain.
 *
 * @see AuthenticationAuditEventTypes#types()
 */
public enum AuthenticationAuditEventType implements AuditEventType {

	/** A successful login. */
	USER_LOGGED_IN,

	/** A logout. */
	USER_LOGGED_OUT,

	/** A denied login attempt. */
	USER_LOGIN_FAILED,

	/** A two-factor (TFA) verification that did not advance the sign-in. */
	TFA_FAILED;

	@Override
	public String domain() {
		// One shared value for all constants, so every event from this enum falls under a single
		// domain.
		return "AUTHENTICATION";
	}
}
