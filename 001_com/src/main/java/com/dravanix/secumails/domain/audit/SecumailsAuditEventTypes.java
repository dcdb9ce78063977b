/*
 * Spring component that hands the audit catalog all SecumailsAuditEventType constants, in
 * declaration order, as an unmodifiable list.
 */
package com.dravanix.secumails.domain.audit;

import com.dravanix.audit.domain.model.AuditEventTypeCatalog;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
class SecumailsAuditEventTypes implements AuditEventTypeCatalog {
    @Override
    public List<SecumailsAuditEventType> types() {
        return List.of(SecumailsAuditEventType.values());
    }
}
