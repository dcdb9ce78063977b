/*
 * Strips the internals from an exception before it can reach a client. Once the full stack trace
 * has been logged under an error id, the exception and its causes keep only a single frame
 * naming that id, so whatever renders the exception later shows the reference, not the code.
 */
package com.dravanix.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ExceptionUtil {

    /**
     * Declaring "class" of the single frame; the frame prints as "at ErrorId.<id>(Unknown Source)".
     */
    private static final String ERROR_ID_FRAME_CLASS = "ErrorId";

    private ExceptionUtil() {
    }

    /**
     * Replaces the stack trace of the exception and of every cause in its chain with one frame
     * carrying the error id. Suppressed exceptions are left as they are; a null exception is
     * ignored. Exceptions created without a writable stack trace keep theirs unchanged.
     */
    public static void replaceStacktrace(Throwable exception, String errorUuid) {
        StackTraceElement errorIdFrame = new StackTraceElement(ERROR_ID_FRAME_CLASS, String.valueOf(errorUuid), null, -1);
        // getThrowableList stops at a cause seen before, so a cyclic chain cannot loop forever.
        for (Throwable throwable : ExceptionUtils.getThrowableList(exception)) {
            throwable.setStackTrace(new StackTraceElement[] {errorIdFrame});
        }
    }
}
