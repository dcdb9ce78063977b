/*
 * Records a USER_LOGIN_FAILED audit event through Audit, with the attempted e-mail when it is
 * known and the reason's enum name. Nothing is built or recorded while audit recording is off.
 */
package com.dravanix.server.authentication.audit;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Writes a {@code USER_LOGIN_FAILED} audit row for a denied login attempt.
 *
 * <p>Usage: call {@link #loginFailed(String, LoginFailureReason)} from the login-failure paths
 * that should be audited.
 */
@Component
@AllArgsConstructor
@NullMarked
public class AuditLoginFailed {

    private final Audit audit;

    public void loginFailed(final @Nullable String loginEmail, final LoginFailureReason reason) {
        if (!audit.isRecordingEnabled()) {
            return;
        }
        final AuditDetails.Builder details = AuditDetails.builder();
        // A null e-mail leaves the LOGIN_EMAIL column out; e.g. a failure without a submitted
        // e-mail yields a row that carries only LOGIN_FAILURE_REASON, such as BAD_CREDENTIALS.
        if (loginEmail != null) {
            details.with(AuthenticationAuditColumn.LOGIN_EMAIL, loginEmail);
        }
        details.with(AuthenticationAuditColumn.LOGIN_FAILURE_REASON, reason.name());
        audit.record(AuthenticationAuditEventType.USER_LOGIN_FAILED, details.build());
    }
}
