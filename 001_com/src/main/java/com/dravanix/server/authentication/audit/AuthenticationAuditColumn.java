package com.dravanix.server.authentication.audit;

import com.dravanix.audit.domain.model.AuditColumn;

/**
 * Column catalogue for the <em>authentication</em> domain — the {@link AuditColumn} vocabulary the
 * login events use to describe the attempt.
 */
public enum AuthenticationAuditColumn implements AuditColumn {

	/** The e-mail the login was attempted with. */
	LOGIN_EMAIL,

	/** The role names granted to an authenticated principal. */
	GRANTED_ROLES,

	/** Why a login attempt was denied ({@code LoginFailureReason}). */
	LOGIN_FAILURE_REASON,

	/** Which second-factor method was used ({@code TfaMethod}). */
	TFA_METHOD,

	/** Why a two-factor attempt failed ({@code TfaFailureReason}). */
	TFA_FAILURE_REASON
}
