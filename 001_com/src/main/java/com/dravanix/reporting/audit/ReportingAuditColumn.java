/*
 * Audit detail columns filled by `ReportAudit`: `REPORT` and `FORMAT` are always set, and the rest
 * only when the matching parameter is present.
 */
package com.dravanix.reporting.audit;

import com.dravanix.audit.domain.model.AuditColumn;

public enum ReportingAuditColumn implements AuditColumn {

    /**
     * The report that was generated.
     */
    REPORT,

    /**
     * The export format.
     */
    FORMAT,

    /**
     * The start of the reporting period, if any.
     */
    FROM,

    /**
     * The end of the reporting period, if any.
     */
    TO,

    /**
     * The user filter the report was limited to, if any.
     */
    USER_FILTER
}
