/*
 * Column keys for configuration audit records, covering user group identity and roles and TLS
 * certificate attributes.
 */
package com.dravanix.config.audit;

import com.dravanix.audit.domain.model.AuditColumn;

public enum ConfigAuditColumn implements AuditColumn {
    GROUP_UUID,
    GROUP_NAME,
    GROUP_DESCRIPTION,
    GROUP_ROLES,

    CERTIFICATE_ALIAS,
    CERTIFICATE_SUBJECT,
    CERTIFICATE_ISSUER,
    CERTIFICATE_SHA256_FINGERPRINT,
    CERTIFICATE_VALID_UNTIL,
}
