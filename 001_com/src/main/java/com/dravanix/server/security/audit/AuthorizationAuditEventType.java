/*
 * Lists the authorization audit event types, all reported under one domain; the catalog component
 * in this package registers every constant, and access denials are recorded as ACCESS_DENIED.
 */
package com.dravanix.server.security.audit;

import com.dravanix.audit.domain.model.AuditEventType;

/**
 * Event types from the security domain (authorization) of the audit log.
 * Registered via {@code AuditEventTypeCatalog}.
 */
public enum AuthorizationAuditEventType implements AuditEventType {

	/**
	 * An authenticated user was denied access (including CSRF rejections).
	 * Not recorded if the user is not logged in.
	 */
	ACCESS_DENIED,

	/** An impersonation was started. */
	IMPERSONATION_STARTED,

	/** An impersonation was denied. */
	IMPERSONATION_DENIED;

	@Override
	public String domain() {
		// Shared by every constant, so all three events fall in the same domain.
		return "AUTHORIZATION";
	}
}
