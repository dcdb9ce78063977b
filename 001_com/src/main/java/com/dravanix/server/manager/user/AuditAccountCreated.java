/*
 * Records an account-created audit event for a new user. The event holds the user's e-mail, sorted
 * group names, enabled flag, authentication source, auto-generation flag and creation source.
 * Nothing is built when audit recording is disabled.
 */
package com.dravanix.server.manager.user;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.user.domain.audit.UserAuditColumn;
import com.dravanix.user.domain.audit.UserAuditEventType;
import com.dravanix.user.domain.user.model.AccountCreationSource;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AuditAccountCreated {

  Audit audit;

  /**
   * The source may be null. In that case the creation-source column is marked unavailable rather
   * than written with a value.
   */
  public void accountCreated(IUser user, @Nullable AccountCreationSource source) {
    if (!audit.isRecordingEnabled()) {
      return;
    }

    AuditDetails.Builder details =
        AuditDetails.builder()
            .with(UserAuditColumn.AFFECTED_ACCOUNT, user.getEmail())
            .with(UserAuditColumn.GROUPS_ASSIGNED, groupNames(user))
            .with(UserAuditColumn.ACTIVE_ACCOUNT, String.valueOf(user.isEnabled()))
            .with(UserAuditColumn.AUTHENTICATION_SOURCE, authenticationSource(user))
            .with(
                UserAuditColumn.AUTOMATICALLY_GENERATED, String.valueOf(user.isAutomaticallyGenerated()));

    if (source == null) {
      details.unavailable(UserAuditColumn.CREATION_SOURCE);
    } else {
      details.with(UserAuditColumn.CREATION_SOURCE, source.name());
    }

    audit.record(UserAuditEventType.ACCOUNT_CREATED, details.build());
  }

  /**
   * A null group collection yields an empty list. Names are sorted so the recorded value does not
   * depend on iteration order; groups B and A are recorded as [A, B].
   */
  private static List<String> groupNames(IUser user) {
    if (user.getGroups() == null) {
      return List.of();
    }
    return user.getGroups().stream().map(IUserGroup::getName).sorted().toList();
  }

  /**
   * SAML is checked before LDAP, so a user flagged as both is recorded as SAML. A user with
   * neither flag is recorded as LOCAL.
   */
  private static String authenticationSource(IUser user) {
    if (user.isSamlUser()) {
      return "SAML";
    }
    if (user.isLdapUser()) {
      return "LDAP";
    }
    return "LOCAL";
  }
}
