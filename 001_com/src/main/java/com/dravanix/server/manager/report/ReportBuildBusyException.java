/*
 * Unchecked: a report build is refused because the report build guard has no free permit. It is
 * an expected condition, so it is logged below ERROR and the web UI shows a busy message instead
 * of an error.
 */
package com.dravanix.server.manager.report;

public class ReportBuildBusyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ReportBuildBusyException(String message) {
        super(message);
    }
}
