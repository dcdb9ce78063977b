/*
 * Turns a row of the users report's native query, keyed by column alias, into a report item.
 * The driver hands numbers and flags in various types, so each is converted here.
 */
package com.dravanix.server.persistence.user;

import com.dravanix.server.manager.report.users.UserReportDataItem;

import java.util.Map;

final class UserReportDataItemMapper {

    private UserReportDataItemMapper() {
    }

    static UserReportDataItem mapToUserReportDataItem(Map<String, Object> row) {
        Object createdDate = row.get("createdDate");
        return new UserReportDataItem(
                (String) row.get("username"),
                (String) row.get("userEmail"),
                createdDate == null ? null : toLong(createdDate),
                toLong(row.get("currentLoginDate")),
                toBoolean(row.get("ldapUser")),
                toBoolean(row.get("samlUser")),
                toBoolean(row.get("enabled")),
                (String) row.get("language"),
                toLong(row.get("spaceUsedByCompleteFiles")),
                toLong(row.get("spaceUsedByAuthorizedNotYetTransferredUploads")),
                toLong(row.get("spaceUsedByInProgressUploads")),
                toLong(row.get("spaceUsedInSecuRooms")),
                (String) row.get("userGroups"),
                (String) row.get("company"));
    }

    private static long toLong(Object value) {
        return value instanceof Number number ? number.longValue() : 0L;
    }

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean bool ? bool : value instanceof Number number && number.intValue() != 0;
    }
}
