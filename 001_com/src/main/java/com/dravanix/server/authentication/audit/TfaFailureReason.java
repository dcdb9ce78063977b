/*
 * The fixed set of reasons a two-factor check can fail, stored by constant name in audit rows.
 */
package com.dravanix.server.authentication.audit;

/**
 * The two-factor verification failure reasons recorded under
 * {@link AuthenticationAuditColumn#TFA_FAILURE_REASON} on a {@code TFA_FAILED} audit row.
 *
 * @see AuditTfaFailed
 */
public enum TfaFailureReason {
	INVALID_CODE,
	CODE_NOT_OWNED,
	ATTEMPT_LIMIT_REACHED
}
