/*
 * Completes sign-up of a pending account in one transaction. It first claims the account, then
 * updates the language, two-factor obligation, generated flag, state and password hash, and saves
 * the user.
 */
package com.dravanix.server.rest.service;

import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class SignUpPendingAccount {

  private final IUserRepository userRepository;
  private final ISecurityManager securityManager;
  private final SaveUser saveUser;

  @Transactional
  public void signUp(
      User user, String language, String passwordHash, boolean tfaAvailableToPendingAccount) {
    var claimSucceeded = userRepository.claimPendingAccount(user.getUuid());
    // Any count other than 1, for example 0 for an already claimed account, throws and rolls the
    // transaction back.
    if (claimSucceeded != 1) {
      throw new IllegalArgumentException("Account " + user.getUuid() + " is already signed up");
    }

    securityManager.setLanguageOnUser(user, language);
    if (tfaAvailableToPendingAccount) {
      // A code verified during sign-up lifts the user's obligation.
      user.setTfaObligated(false);
    }
    user.setAutomaticallyGenerated(false);
    // State is only raised, never lowered: 20 becomes 40, while 50 stays 50.
    if (user.getState() < 40) {
      user.setState(40);
    }
    user.setPasswordHash(passwordHash);
    saveUser.saveUser(user);
  }
}
