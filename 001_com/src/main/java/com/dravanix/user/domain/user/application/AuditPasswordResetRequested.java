/*
 * Records a password reset request for an email address, adding whether a user exists for it. When
 * the caller reports the limit as reached, the same details are recorded a second time under the
 * limit event.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.user.domain.audit.UserAuditColumn;
import com.dravanix.user.domain.audit.UserAuditEventType;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Encapsulates the construction and recording of
 * {@link UserAuditEventType#PASSWORD_RESET_REQUESTED} events.
 */
@Service
@RequiredArgsConstructor
public class AuditPasswordResetRequested {

  private final Audit audit;
  private final SecutransferUsers secutransferUsers;

  /**
   * Records that a password reset was requested for an email address. If the
   * limit of password reset requests was reached a separate event is recorded
   * as well.
   *
   * @param email
   *          the email address the reset was requested for
   * @param resetLimitReached
   *          whether the limit of password reset requests was reached
   */
  public void passwordResetRequested(final SecutransferUserEmail email, final boolean resetLimitReached) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    final var details = AuditDetails.builder()
        .with(UserAuditColumn.AFFECTED_ACCOUNT, email.getEmail())
        .with(UserAuditColumn.KNOWN_ACCOUNT, String.valueOf(this.secutransferUsers.existsBy(email)))
        .build();
    this.audit.record(UserAuditEventType.PASSWORD_RESET_REQUESTED, details);
    // The limit event carries the identical details object and is recorded after the request
    // event.
    if (resetLimitReached) {
      this.audit.record(UserAuditEventType.PASSWORD_RESET_LIMIT_REACHED, details);
    }
  }
}
