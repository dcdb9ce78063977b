/*
 * Maps a request path to the name of a UI area, such as secumails, administration, report, login
 * or message. Paths that are not in the table, and null, fall back to "system". The table is fixed
 * when the class loads, and a lookup is a plain map access.
 */
package com.dravanix.server.util;

import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access =
		AccessLevel.PRIVATE)
public class LocationUtil {

	/**
	 * Area names returned to callers; several paths share each one, and DEFAULT is the result for
	 * anything not listed.
	 */
	private static final String SECUMAILS = "secumails";
	private static final String SETTINGS_SUBMITBOX = "settings-submitbox";
	private static final String ADMINISTRATION = "administration";
	private static final String REPORT = "report";
	private static final String LOGIN = "login";
	private static final String MESSAGE = "message";
	private static final String DEFAULT = "system";

	/**
	 * Map.ofEntries builds an immutable map and throws during class initialization if a path
	 * appears twice, so a new entry needs a path not already listed. Keys match only exactly and
	 * case-sensitively: a trailing slash or a query string gives no match.
	 */
	private static final Map<
			String, String> LOCATION_MAP = Map.ofEntries(Map.entry("/secumails/inbox",
					SECUMAILS),
			Map.entry("/secumails/outbox", SECUMAILS),
			Map.entry("/download/downloadDetails.html", SECUMAILS),
			Map.entry("/authorized-download/downloadDetails.html",
					SECUMAILS),
			Map.entry("/secumails/submitBox", SETTINGS_SUBMITBOX),
			Map.entry("/webui/admin/listUsers.html", ADMINISTRATION),
			Map.entry("/webui/admin/listConfig.html", ADMINISTRATION),
			Map.entry("/webui/admin/listSecuRooms.html", ADMINISTRATION),
			Map.entry("/webui/admin/editDataroom.html", ADMINISTRATION),
			Map.entry("/webui/admin/listCertificates.html", ADMINISTRATION),
			Map.entry("/webui/admin/certificateInfo.html", ADMINISTRATION),
			Map.entry("/webui/licenseInfo.html", ADMINISTRATION),
			Map.entry("/webui/admin/listUserGroups.html", ADMINISTRATION),
			Map.entry("/webui/templatesDisclaimer.html", ADMINISTRATION),
			Map.entry("/webui/templatesHint.html", ADMINISTRATION),
			Map.entry("/webui/admin/systemLogView.html", ADMINISTRATION),
			Map.entry("/webui/admin/securityLogView.html", ADMINISTRATION),
			Map.entry("/webui/admin/storageLogView.html", ADMINISTRATION),
			Map.entry("/webui/admin/persistenceLogView.html", ADMINISTRATION),
			Map.entry("/webui/admin/createOrEditUser.html", ADMINISTRATION),
			Map.entry("/webui/mySettings.html", ADMINISTRATION),
			Map.entry("/webui/licenseKey.html", ADMINISTRATION),
			Map.entry("/webui/activateUser.html", ADMINISTRATION),
			Map.entry("/webui/reports/usageReport.html", REPORT),
			Map.entry("/webui/reports/deliveryReport.html", REPORT),
			Map.entry("/webui/reports/deliveryMonthlyReport.html", REPORT),
			Map.entry("/webui/reports/securoomsReport.html", REPORT),
			Map.entry("/webui/reports/usersReport.html", REPORT),
			Map.entry("/webui/admin/reports/actionReport.html", REPORT),
			Map.entry("/webui/admin/reports/userActivityReport.html", REPORT),
			Map.entry("/webui/reports/fileActivityReport.html", REPORT),
			Map.entry("/login", LOGIN),
			Map.entry("/webui/signUp.html", LOGIN),
			Map.entry("/webui/confirmNewEmail.html", LOGIN),
			Map.entry("/tfa-sms-login", LOGIN),
			Map.entry("/webui/message.html", MESSAGE),
			Map.entry("/webui/accessDenied.html", MESSAGE));

	public static String getDomainLocationFromRequestScope(final String requestScope) {
		// The explicit null check is needed because maps built by Map.ofEntries throw
		// NullPointerException when asked to look up a null key.
		return requestScope == null ? DEFAULT : LOCATION_MAP.getOrDefault(requestScope, DEFAULT);
	}
}
