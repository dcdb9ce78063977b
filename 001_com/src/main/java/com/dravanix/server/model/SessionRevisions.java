/*
 * Keeps one static, process-wide set of revision tokens: issue adds a random UUID string and claim
 * removes it, so each token can be claimed once. The set is bounded and evicts in insertion order,
 * and it lives in memory only.
 */
package com.dravanix.server.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Server-side, in-memory registry of valid session revision tokens. Each issued revision is registered exactly
 * once via {@link #issue()} and consumed via {@link #claim(String)} on the next authentication. Replaying a
 * stale revision therefore fails because it is no longer registered.
 */
public final class SessionRevisions {

    /** Hard cap against unbounded memory growth */
    private static final int MAX_UNCLAIMED = 10_000;

    /** Registry of issued but not yet claimed revisions (synchronized insertion-order map, evicting the eldest) */
    private static final Set<String> UNCLAIMED = Collections.newSetFromMap(
            Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // Runs after each insert: adding the 10,001st unclaimed token drops the oldest
                    // one, which can then no longer be claimed.
                    return size() > MAX_UNCLAIMED;
                }
            })
    );

    private SessionRevisions() {
    }

    /**
     * Generates and registers a new, unguessable revision for a fresh login.
     *
     * @return The freshly registered revision.
     */
    static String issue() {
        final String revision = UUID.randomUUID().toString();

        UNCLAIMED.add(revision);

        return revision;
    }

    /**
     * Claims a revision issued earlier: it is consumed and may be used at most once.
     *
     * @param revision
     *         The revision presented by the client (may be <code>null</code>).
     * @return true if the revision was issued earlier and not yet claimed, false otherwise.
     */
    public static boolean claim(final String revision) {
        // Set.remove returns true only for the call that actually removes the token, so a second
        // claim of the same revision returns false; null returns false without touching the set.
        return revision != null && UNCLAIMED.remove(revision);
    }
}
