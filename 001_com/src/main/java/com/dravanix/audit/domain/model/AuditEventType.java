/*
 * A kind of audit event, such as CONFIG_CHANGED. Each domain names its event types in an enum
 * implementing this interface; an event is stored under its domain and the constant's name, and is
 * recorded only once an AuditEventTypeCatalog registers its type.
 */
package com.dravanix.audit.domain.model;

public interface AuditEventType {

    /**
     * The domain the event belongs to, such as ADMINISTRATION or AUTHENTICATION.
     */
    String domain();

    String name();
}
