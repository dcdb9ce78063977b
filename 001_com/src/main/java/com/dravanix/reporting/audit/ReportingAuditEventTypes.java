/*
 * Spring component listing every reporting audit event type. Because it uses `values()`, newly
 * added constants are included without further changes.
 */
package com.dravanix.reporting.audit;

import com.dravanix.audit.domain.model.AuditEventTypeCatalog;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Exposes the {@link ReportingAuditEventType}s recorded by the reporting context.
 */
@Component
class ReportingAuditEventTypes implements AuditEventTypeCatalog {

    @Override
    public List<ReportingAuditEventType> types() {
        return List.of(ReportingAuditEventType.values());
    }
}
