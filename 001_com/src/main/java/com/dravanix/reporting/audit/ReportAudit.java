/*
 * Records report-generation audit entries through the shared `Audit` component and does no work
 * when recording is disabled. The report and format names are always stored, and the period bounds
 * and user filter are added only when set.
 */
package com.dravanix.reporting.audit;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.server.manager.report.generic.ExportFormat;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ReportAudit {

    private final Audit audit;

    public boolean isRecordingEnabled() {
        return audit.isRecordingEnabled();
    }

    /**
     * Records the generation of a report, along with the parameters that were in effect.
     */
    public void generated(ReportType report, ExportFormat format, ReportParameters parameters) {
        // Returning early means no details are built when recording is off.
        if (!audit.isRecordingEnabled()) {
            return;
        }

        var details = AuditDetails.builder()
                .with(ReportingAuditColumn.REPORT, report.name())
                .with(ReportingAuditColumn.FORMAT, format.name());

        // Any value of zero or below counts as unset, so a period starting at epoch 0 is never
        // recorded.
        if (parameters.from() > 0) {
            details.withTimestamp(ReportingAuditColumn.FROM, parameters.from());
        }
        if (parameters.to() > 0) {
            details.withTimestamp(ReportingAuditColumn.TO, parameters.to());
        }
        // A blank filter is omitted, and a non-blank one is stored trimmed; for example " sales "
        // becomes "sales".
        if (parameters.userFilter() != null && !parameters.userFilter().isBlank()) {
            details.with(ReportingAuditColumn.USER_FILTER, parameters.userFilter().trim());
        }

        audit.record(ReportingAuditEventType.REPORT_GENERATED, details.build());
    }
}
