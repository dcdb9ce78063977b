/*
 * Registers every UserAuditEventType constant, in declaration order, with the audit, which records
 * only registered event types.
 */
package com.dravanix.user.domain.audit;

import com.dravanix.audit.domain.model.AuditEventTypeCatalog;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
class UserAuditEventTypes implements AuditEventTypeCatalog {

    @Override
    public List<UserAuditEventType> types() {
        return List.of(UserAuditEventType.values());
    }
}
