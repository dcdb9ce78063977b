/*
 * Immutable keyset position for the account cleanup; isStart checks only the null group, not the
 * timestamp or user id.
 */
package com.dravanix.server.cron.holder;

/**
 * Keyset position of the account cleanup. A null groupUuid marks the start position.
 */
public record AccountCleanupCursor(String groupUuid, long timestamp, long userId) {

    public static final AccountCleanupCursor START = new AccountCleanupCursor(null, Long.MIN_VALUE, 0);

    public boolean isStart() {
        return groupUuid == null;
    }
}
