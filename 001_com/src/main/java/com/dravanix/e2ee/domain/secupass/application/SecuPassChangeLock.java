/*
 * Reads the SecuPass change-lock flag from a user's property holder; the UUID variant looks the
 * user up first and delegates.
 */
package com.dravanix.e2ee.domain.secupass.application;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.user.FindUserByUuid;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Config facade for the SecuPass change lock, read from the user's property holder.
 */
@Component
@RequiredArgsConstructor
public class SecuPassChangeLock {

  public static final String ERROR_CODE = "secupass.change.locked";

  private final IConfigManager configManager;
  private final FindUserByUuid findUserByUuid;

  public boolean isLockedFor(IUser user) {
    // A null user counts as unlocked, and the UUID variant passes on whatever its lookup returns.
    if (user == null) {
      return false;
    }
    // The Object cast picks String.valueOf(Object), so a missing value becomes "null" and parses
    // to false. Only a case-insensitive "true" locks.
    return Boolean.parseBoolean(
        String.valueOf(
            (Object) configManager.findValueOnPropertyHolder("dravanix.secupass.change.locked", user)));
  }

  public boolean isLockedForUserWithUuid(String userUuid) {
    return isLockedFor(findUserByUuid.findUserByUuid(userUuid));
  }

}
