/*
 * Audit event types for global and group configuration changes, group lifecycle and TLS
 * certificates, all reported under the ADMINISTRATION domain.
 */
package com.dravanix.config.audit;

import com.dravanix.audit.domain.model.AuditEventType;

public enum ConfigAuditEventType implements AuditEventType {
    CONFIG_CHANGED,
    GROUP_CONFIG_CHANGED,
    GROUP_CREATED,
    GROUP_DELETED,
    GROUP_CHANGED,

    TLS_CERTIFICATE_ADDED,
    TLS_CERTIFICATE_REPLACED,
    TLS_CERTIFICATE_DELETED,
    ;

    @Override
    public String domain() {
        return "ADMINISTRATION";
    }
}
