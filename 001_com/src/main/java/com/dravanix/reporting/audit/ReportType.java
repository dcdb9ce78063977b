/*
 * Reports whose generation is audited; `ReportAudit` records the constant's name.
 */
package com.dravanix.reporting.audit;

public enum ReportType {
    DELIVERY,
    DELIVERY_MONTHLY,
    DELIVERY_DOWNLOAD_PROTOCOL,
    FILE_ACTIVITY,
    SECUROOMS,
    USAGE,
    USERS,
    USER_ACTIVITY
}
