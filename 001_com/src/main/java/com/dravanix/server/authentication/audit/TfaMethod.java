/*
 * The two second-factor methods that a TFA failure audit row can name.
 */
package com.dravanix.server.authentication.audit;

/**
 * The second-factor method recorded under {@link AuthenticationAuditColumn#TFA_METHOD} on a
 * {@code TFA_FAILED} audit row.
 *
 * @see AuditTfaFailed
 */
public enum TfaMethod {
	SMS,
	AUTH_APP
}
