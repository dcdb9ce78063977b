/*
 * The browser's PIP session an event belongs to: the session start in epoch milliseconds, as the
 * browser's tracking script counts it, or empty when the event has no session. The id comes from
 * the request attribute that PipIdsAsRequestAttributeFilter sets from the browser's tracking ids.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Log4j2
public class PipSessionId {

    /**
     * The request attribute holding the session id, as a number or its decimal text.
     */
    static final String REQUEST_ATTRIBUTE = "pipSessionId";

    private static final PipSessionId EMPTY = new PipSessionId(null);

    @Nullable Long sessionId;

    /**
     * The session id the request carries; empty when there is no request, no id or one that is
     * not a positive number.
     */
    public static PipSessionId fromRequestOrDefault(@Nullable final HttpServletRequest request) {
        final Object value = request == null ? null : request.getAttribute(REQUEST_ATTRIBUTE);
        if (value instanceof Number number && number.longValue() > 0) {
            return new PipSessionId(number.longValue());
        }
        if (value instanceof String text && !text.isBlank()) {
            try {
                final long sessionId = Long.parseLong(text.trim());
                if (sessionId > 0) {
                    return new PipSessionId(sessionId);
                }
            } catch (NumberFormatException e) {
                log.debug("Ignoring PIP session id '{}' that is not a number", text);
            }
        }
        return EMPTY;
    }

    /**
     * For events about a user that happen outside that user's own browser session, e.g. an
     * account created by someone else.
     */
    public static PipSessionId useEmptySinceDoesNotBelongToTrackedUser() {
        return EMPTY;
    }
}
