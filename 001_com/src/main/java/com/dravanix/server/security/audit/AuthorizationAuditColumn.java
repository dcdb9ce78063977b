/*
 * Names the audit columns for authorization events; the access-denied recording fills HTTP_METHOD,
 * PATH and REASON, and adds EXPRESSION only when the denial came from an expression-based rule,
 * each constant serving as a key for the AuditDetails builder.
 */
package com.dravanix.server.security.audit;

import com.dravanix.audit.domain.model.AuditColumn;

/**
 * Columns of the audit log for authorization events.
 * Specific events use only a subset of the columns.
 */
public enum AuthorizationAuditColumn implements AuditColumn {

	// AUTHORIZATION/ACCESS_DENIED
	HTTP_METHOD,
	/** Pattern of the matched route (e.g. {@code /api/account/{uuid}}), otherwise the request URI without context path. */
	PATH,
	/** {@code FORBIDDEN} (normal authorization failure) or {@code CSRF} (CSRF rejected). */
	REASON,
	/** Spring Security expression of the rule that denied access (only for expression failures). */
	EXPRESSION,

	AFFECTED_ACCOUNT,
	TARGET_UUID,
	IMPERSONATION_REASON,
	TRACE_ID,
	GRANTED_AUTHORITIES,
	DENIAL_REASON
}
