/*
 * Lists why a locked user was unlocked: by an administrator, a password reset, an unlock link, or
 * expiry.
 */
package com.dravanix.server.manager.user;

/**
 * The reason a locked user is unlocked.
 */
public enum UnlockReason {
  ADMINISTRATOR,
  PASSWORD_RESET,
  UNLOCK_LINK,
  EXPIRED
}
