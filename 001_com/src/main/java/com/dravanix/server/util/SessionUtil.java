/*
 * Session helpers.
 */
package com.dravanix.server.util;

public final class SessionUtil {

    /**
     * Characters of a session id that may appear in logs; the rest would let a reader take over
     * the session.
     */
    static final int VISIBLE_SESSION_ID_CHARS = 6;

    private SessionUtil() {
    }

    /**
     * The first characters of the id followed by "...", e.g. "A1B2C3...".
     */
    public static String abbreviateSessionId(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        return sessionId.length() <= VISIBLE_SESSION_ID_CHARS ? sessionId
                : sessionId.substring(0, VISIBLE_SESSION_ID_CHARS) + "...";
    }
}
