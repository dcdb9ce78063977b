/*
 * Names the background process that the current thread works for, so that audit events recorded
 * without a user or request (a cron job, a malware scan) name that process as their actor. The
 * name is bound for the duration of one run or call and nests: an inner process replaces the outer
 * name until it returns.
 */
package com.dravanix.audit;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public final class AuditedProcess {

    private static final ScopedValue<String> CURRENT = ScopedValue.newInstance();

    private AuditedProcess() {
    }

    /**
     * Runs the work as the named process; exceptions of the work pass through unchanged.
     */
    public static void run(String process, Runnable work) {
        ScopedValue.where(CURRENT, requireName(process)).run(work);
    }

    /**
     * Calls the work as the named process and returns its result.
     */
    public static <T> T call(String process, Supplier<T> work) {
        return ScopedValue.where(CURRENT, requireName(process)).call(work::get);
    }

    /**
     * The process the current thread works for, or null outside any audited process.
     */
    public static @Nullable String current() {
        return CURRENT.isBound() ? CURRENT.get() : null;
    }

    private static String requireName(String process) {
        if (process == null || process.isBlank()) {
            throw new IllegalArgumentException("An audited process needs a name");
        }
        return process;
    }
}
