/*
 * Records an account-deleted audit event with the user's e-mail and enabled flag, doing nothing
 * when audit recording is disabled.
 */
package com.dravanix.server.manager.user;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.model.IUser;
import com.dravanix.user.domain.audit.UserAuditColumn;
import com.dravanix.user.domain.audit.UserAuditEventType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AuditAccountDeleted {

  Audit audit;

  /**
   * DeleteUser calls this after the repository delete. Every recorded value is read from the
   * passed object, not from storage.
   */
  public void userDeleted(IUser user) {
    if (!audit.isRecordingEnabled()) {
      return;
    }

    AuditDetails details =
        AuditDetails.builder()
            .with(UserAuditColumn.AFFECTED_ACCOUNT, user.getEmail())
            .with(UserAuditColumn.ACTIVE_ACCOUNT, String.valueOf(user.isEnabled()))
            .build();

    audit.record(UserAuditEventType.ACCOUNT_DELETED, details);
  }
}
