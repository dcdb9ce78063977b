/*
 * Immutable report parameters with a shared empty instance and copy-returning setters.
 */
package com.dravanix.reporting.audit;

import org.jspecify.annotations.Nullable;

/**
 * The parameters a report export was generated with. A value of {@code 0} for a timestamp or
 * {@code null} for the user filter means the parameter was not set.
 */
public record ReportParameters(long from, long to, @Nullable String userFilter) {
    /**
     * Sharing one instance is possible because records are immutable.
     */
    private static final ReportParameters NONE = new ReportParameters(0, 0, null);

    public static ReportParameters none() {
        return NONE;
    }

    /**
     * Returns a new instance and leaves the receiver, including `NONE`, unchanged.
     */
    public ReportParameters withPeriod(long from, long to) {
        return new ReportParameters(from, to, userFilter);
    }

    public ReportParameters withUserFilter(@Nullable String userFilter) {
        return new ReportParameters(from, to, userFilter);
    }
}
