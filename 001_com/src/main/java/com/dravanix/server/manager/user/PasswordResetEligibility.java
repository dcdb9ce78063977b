/*
 * Decides password-reset eligibility from the account type, state and enabled flag, a global
 * configuration switch, and, for users who have never logged in, the initial-password setting
 * merged from their groups. The single public check chains these conditions, and the group lookup
 * runs last.
 */
package com.dravanix.server.manager.user;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Decides whether a user is eligible for a password reset.
 */
@Component
@RequiredArgsConstructor
public class PasswordResetEligibility {

  private final LoadConfigService loadConfigService;
  private final IConfigManager configManager;

  /**
   * Whether a password reset can be offered/issued for the given user: the account must belong to a local user in
   * state 40 that is enabled, resets must be enabled, and the user must not be required to log in with the initial
   * password first.
   *
   * @param user the user to evaluate
   * @return {@code true} if a password reset is possible
   */
  public boolean isPasswordResetPossible(final IUser user) {
    // The && chain short-circuits, so the configuration lookup and the group merge run only for a
    // non-LDAP, non-SAML, non-system-managed user in state 40 who is enabled. A user in any other
    // state is rejected before any configuration is read.
    return !user.isLdapUser()
        && !user.isSamlUser()
        && !user.isSystemManagedUser()
        && user.getState() == 40
        && user.isEnabled()
        && loadConfigService.loadValueBooleanPrimitive("dravanix.password.reset.enabled")
        && !isLoginWithInitialPasswordRequired(user);
  }

  /**
   * Whether the user must log in with the one-time initial password first ({@code
   * dravanix.account.verification.initial.password} effective via the user's group configurations).
   */
  private boolean isLoginWithInitialPasswordRequired(final IUser user) {
    // A nonzero current login date means at least one login has already happened. The group merge
    // is then skipped entirely.
    if (user.getCurrentLoginDate() != 0) {
      return false; // already logged in once — the initial password is spent
    }
    // The return value is ignored, because the call is made for its effect on the user. The
    // getValue read below relies on the group configurations having been combined first.
    configManager.combineGroupConfigurations(user);
    // Boolean.TRUE.equals yields false for a missing or non-Boolean value, so an unset key never
    // blocks a reset.
    return Boolean.TRUE.equals(user.getValue("dravanix.account.verification.initial.password"));
  }
}
