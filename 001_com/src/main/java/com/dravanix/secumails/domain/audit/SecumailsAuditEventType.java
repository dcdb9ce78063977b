/*
 * Names the secumails audit event kinds, and every constant reports the same domain string, which
 * groups them under one audit domain.
 */
package com.dravanix.secumails.domain.audit;

import com.dravanix.audit.domain.model.AuditEventType;

public enum SecumailsAuditEventType implements AuditEventType {
    DELIVERY_SENT,
    RECIPIENTS_ADDED,
    DOWNLOAD_STARTED,
    DOWNLOAD_FINISHED,
    FILE_DOWNLOADED,
    DELIVERY_WITHDRAWN,
    DELIVERY_PASSWORD_RESET,
    DELIVERY_DELETED_FROM_OUTBOX,
    DELIVERY_DELETED_FROM_INBOX,
    DELIVERY_ACCESS_DENIED;

    @Override
    public String domain() {
        return "SECUMAILS";
    }
}
