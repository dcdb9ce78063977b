/*
 * Lists the three ways an account can be held locked.
 */
package com.dravanix.server.manager.user;

public enum LockMode {
  TEMPORARY,
  UNTIL_PASSWORD_RESET,
  ACCOUNT_DISABLED
}
