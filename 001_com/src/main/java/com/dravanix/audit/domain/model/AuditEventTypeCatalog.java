/*
 * Registers the audit event types of one domain. Every catalog bean is collected by Audit, which
 * records only the event types some catalog lists.
 */
package com.dravanix.audit.domain.model;

import java.util.List;

public interface AuditEventTypeCatalog {

    List<? extends AuditEventType> types();
}
