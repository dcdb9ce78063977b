/*
 * What the account cleanup does with an inactive account: disable it or delete it. It is the
 * value of the "accountCleanupAction" config type.
 */
package com.dravanix.config.type;

public enum AccountCleanupAction {
    DISABLE,
    DELETE
}
