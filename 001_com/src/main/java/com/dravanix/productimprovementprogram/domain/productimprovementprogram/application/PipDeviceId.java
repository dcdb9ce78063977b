/*
 * The browser an event comes from, as the id the browser's tracking script gave it, or empty when
 * the event has no device. The id comes from the request attribute that
 * PipIdsAsRequestAttributeFilter sets from the browser's tracking ids.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PipDeviceId {

    /**
     * The request attribute holding the device id as text.
     */
    static final String REQUEST_ATTRIBUTE = "pipDeviceId";

    private static final PipDeviceId EMPTY = new PipDeviceId(null);

    @Nullable String deviceId;

    /**
     * The device id the request carries; empty when there is no request or no non-blank id.
     */
    public static PipDeviceId fromRequestOrDefault(@Nullable final HttpServletRequest request) {
        final Object value = request == null ? null : request.getAttribute(REQUEST_ATTRIBUTE);
        if (value instanceof String text && !text.isBlank()) {
            return new PipDeviceId(text.trim());
        }
        return EMPTY;
    }

    /**
     * For events about a user that happen outside that user's own browser, e.g. an account
     * created by someone else.
     */
    public static PipDeviceId useEmptySinceDoesNotBelongToTrackedUser() {
        return EMPTY;
    }
}
