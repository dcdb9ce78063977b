/*
 * Records a tfa reset of the authentication app for an account looked up by id. Lookup or
 * recording failures are logged and never reach the caller.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.user.domain.audit.UserAuditColumn;
import com.dravanix.user.domain.audit.UserAuditEventType;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

/**
 * Encapsulates the construction and recording of
 * {@link UserAuditEventType#TFA_RESET} events.
 */
@Service
@RequiredArgsConstructor
@Log4j2
public class AuditTfaReset {

  /**
   * This is the fixed value written to the TFA_METHOD column for every reset recorded here.
   */
  private static final String AUTH_APP = "AUTH_APP";

  private final Audit audit;
  private final SecutransferUsers secutransferUsers;

  /**
   * Records that the tfa authentication app of the account was reset.
   *
   * @param userId
   *          the id of the account the reset was applied to
   */
  public void authAppReset(final SecutransferUserId userId) {
    if (!this.audit.isRecordingEnabled()) {
      return;
    }
    try {
      // If no user exists for the id, nothing is recorded and nothing is logged.
      this.secutransferUsers.findBy(userId).ifPresent(user -> {
        final var details = AuditDetails.builder()
            .with(UserAuditColumn.AFFECTED_ACCOUNT, user.getEmail().getEmail())
            .with(UserAuditColumn.TFA_METHOD, AUTH_APP)
            .build();
        this.audit.record(UserAuditEventType.TFA_RESET, details);
      });
    } catch (final RuntimeException e) {
      // Any runtime failure from the lookup or from recording is logged with its stack trace and
      // swallowed, so the caller carries on.
      log.warn("Audit event [{}] was not recorded, will continue.", UserAuditEventType.TFA_RESET, e);
    }
  }
}
