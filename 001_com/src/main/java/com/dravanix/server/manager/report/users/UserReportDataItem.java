/*
 * One user of the users report: the account and the storage its files take.
 */
package com.dravanix.server.manager.report.users;

public record UserReportDataItem(String username, String userEmail, Long createdDate, long currentLoginDate,
                                 boolean ldapUser, boolean samlUser, boolean enabled, String language,
                                 long spaceUsedByCompleteFiles, long spaceUsedByAuthorizedNotYetTransferredUploads,
                                 long spaceUsedByInProgressUploads, long spaceUsedInSecuRooms, String userGroups,
                                 String company) {
}
