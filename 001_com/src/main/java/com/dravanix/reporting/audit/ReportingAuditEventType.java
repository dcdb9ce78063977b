/*
 * The single reporting audit event type, grouped under the `REPORTING` domain.
 */
package com.dravanix.reporting.audit;

import com.dravanix.audit.domain.model.AuditEventType;

public enum ReportingAuditEventType implements AuditEventType {

    REPORT_GENERATED;

    @Override
    public String domain() {
        return "REPORTING";
    }
}
