/*
 * Marks a request with a boolean attribute so later code can tell it should bypass the CsrfFilter.
 * mark sets the attribute, and isMarked treats an absent or non-TRUE value as unmarked.
 */
package com.dravanix.server.security.csrf;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.web.csrf.CsrfFilter;

/**
 * Marker for requests that bypass the vanilla Spring Security {@code CsrfFilter}.
 */
public final class CsrfFilterSkip {
    /**
     * The key is a fixed prefix plus the CsrfFilter class name, and mark and isMarked must use
     * exactly the same key.
     */
    private static final String ATTRIBUTE = "SHOULD_NOT_FILTER" + CsrfFilter.class.getName();

    private CsrfFilterSkip() {
    }

    public static void mark(HttpServletRequest request) {
        request.setAttribute(ATTRIBUTE, Boolean.TRUE);
    }

    public static boolean isMarked(HttpServletRequest request) {
        return Boolean.TRUE.equals(request.getAttribute(ATTRIBUTE));
    }
}
