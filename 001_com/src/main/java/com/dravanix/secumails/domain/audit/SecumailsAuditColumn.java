/*
 * Fixed set of column identifiers for secumails audit records, each usable wherever the audit
 * module expects an AuditColumn.
 */
package com.dravanix.secumails.domain.audit;

import com.dravanix.audit.domain.model.AuditColumn;

public enum SecumailsAuditColumn implements AuditColumn {
    DELIVERY_SHARE_UUID,
    DELIVERY_UUID,
    DOWNLOAD_TICKET_UUID,
    DOWNLOAD_TYPE,
    RECIPIENT,
    SECURITY_LEVEL,
    ENCRYPTED,
    ATTACHMENTS,
    AUTHORIZED_FILES,
    RECIPIENTS,
    EXPIRES,
    FILE_UUID,
    FILE_NAME,
    FILE_SIZE,
    DENIAL_REASON
}
