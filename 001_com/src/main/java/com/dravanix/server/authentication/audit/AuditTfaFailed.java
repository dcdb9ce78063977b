/*
 * Records a TFA_FAILED audit event through Audit, with the login e-mail, the second-factor method
 * and the failure reason, each enum stored by its constant name. Nothing is recorded while audit
 * recording is off.
 */
package com.dravanix.server.authentication.audit;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Writes a {@code TFA_FAILED} audit row when a two-factor authentication attempt fails. The row
 * is written only when {@link Audit#isRecordingEnabled()} reports {@code true}.
 *
 * <p>Usage: call {@link #tfaFailed(String, TfaMethod, TfaFailureReason)} where a TFA sign-in fails.
 */
@Component
@AllArgsConstructor
public class AuditTfaFailed {

	private final Audit audit;

	public void tfaFailed(final String loginEmail,
						  final TfaMethod method,
						  final TfaFailureReason reason) {
		if (!audit.isRecordingEnabled()) {
			return;
		}
		// All three columns are always added; e.g. a mistyped SMS code gives TFA_METHOD=SMS and
		// TFA_FAILURE_REASON=INVALID_CODE.
		final AuditDetails details = AuditDetails.builder()
			.with(AuthenticationAuditColumn.LOGIN_EMAIL, loginEmail)
			.with(AuthenticationAuditColumn.TFA_METHOD, method.name())
			.with(AuthenticationAuditColumn.TFA_FAILURE_REASON, reason.name())
			.build();
		audit.record(AuthenticationAuditEventType.TFA_FAILED, details);
	}
}
