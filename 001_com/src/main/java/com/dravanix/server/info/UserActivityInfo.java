/*
 * One user of the user activity report: the account, its logins and its last transfers.
 */
package com.dravanix.server.info;

import java.util.Date;

public record UserActivityInfo(String address, String username, int assignedLicenseType, Long createdDate,
                               long lastLogin, long currentLoginDate, boolean enabled, boolean e2eEnabled,
                               Date lastDownload, Date lastUpload, String company, String position) {
}
