/*
 * Publishes every ConfigAuditEventType constant, in declaration order, as an audit event type
 * catalog Spring can discover.
 */
package com.dravanix.config.audit;

import com.dravanix.audit.domain.model.AuditEventTypeCatalog;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
class ConfigAuditEventTypes implements AuditEventTypeCatalog {

    @Override
    public List<ConfigAuditEventType> types() {
        return List.of(ConfigAuditEventType.values());
    }
}
