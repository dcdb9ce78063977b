/*
 * Writes audit events when an account is locked or unlocked, and each method returns early when
 * recording is disabled. Lock events carry the mode, an optional reason and an optional end time.
 * Unlock events carry the UnlockReason chosen by the caller, such as ADMINISTRATOR or EXPIRED from
 * the unlock service.
 */
package com.dravanix.server.manager.user;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.model.IUser;
import com.dravanix.server.model.AccountLockReason;
import com.dravanix.user.domain.audit.UserAuditColumn;
import com.dravanix.user.domain.audit.UserAuditEventType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AuditAccountLock {

  Audit audit;

  /**
   * Both reason and lockedUntil may be null. A null reason marks the reason column unavailable,
   * while a null end simply leaves LOCKED_UNTIL out.
   */
  public void locked(IUser user, @Nullable AccountLockReason reason, LockMode lockMode, @Nullable Long lockedUntil) {
    if (!audit.isRecordingEnabled()) {
      return;
    }

    AuditDetails.Builder details =
        AuditDetails.builder()
            .with(UserAuditColumn.AFFECTED_ACCOUNT, user.getEmail())
            .with(UserAuditColumn.LOCK_MODE, lockMode.name());
    if (reason == null) {
      details.unavailable(UserAuditColumn.LOCK_REASON);
    } else {
      details.with(UserAuditColumn.LOCK_REASON, reason.name());
    }

    // Long.MAX_VALUE marks a lock without an end, so no end timestamp is recorded for it.
    if (lockedUntil != null && lockedUntil != Long.MAX_VALUE) {
      details.withTimestamp(UserAuditColumn.LOCKED_UNTIL, lockedUntil);
    }

    audit.record(UserAuditEventType.ACCOUNT_LOCKED, details.build());
  }

  /**
   * The enum name becomes the column value; for example, UnlockReason.EXPIRED is recorded as
   * EXPIRED. The reason must be non-null because name() is called on it.
   */
  public void unlocked(IUser user, UnlockReason reason) {
    if (!audit.isRecordingEnabled()) {
      return;
    }

    AuditDetails details =
        AuditDetails.builder()
            .with(UserAuditColumn.AFFECTED_ACCOUNT, user.getEmail())
            .with(UserAuditColumn.UNLOCK_REASON, reason.name())
            .build();

    audit.record(UserAuditEventType.ACCOUNT_UNLOCKED, details);
  }
}
