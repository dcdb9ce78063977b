/*
 * Spring singleton that keeps account-cleanup progress across calls: a concurrent map for affected
 * users and groups, and a cursor that is swapped atomically and starts at START.
 */
package com.dravanix.server.cron.holder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;

import org.springframework.stereotype.Component;

/**
 * Holds account cleanup state: the current cursor and the affected-user-and-group map.
 */
@Getter
@Component
public class AccountCleanupProgressHolder {

    private final Map<String, String> affectedUserAndGroupMap = new ConcurrentHashMap<>();
    /**
     * Starts at START, so a new instance reports isStart; setCursor replaces the whole record and
     * never changes parts of it.
     */
    private final AtomicReference<AccountCleanupCursor> cursor = new AtomicReference<>(AccountCleanupCursor.START);

    public AccountCleanupCursor getCursor() {
        return cursor.get();
    }

    public void setCursor(AccountCleanupCursor next) {
        cursor.set(next);
    }
}
