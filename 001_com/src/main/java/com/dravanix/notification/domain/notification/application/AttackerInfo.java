/*
 * Pulls a remote address out of log info strings, using "n.a." when none is found or the value is
 * blank.
 */
package com.dravanix.notification.domain.notification.application;

import java.util.List;

record AttackerInfo(String remoteAddress) {

	private static final String NOT_AVAILABLE = "n.a.";

	/**
	 * Extracts the remote address from the first log info containing a {@code RemoteAddress:} entry,
	 * with entries separated by {@code ;}. Falls back to {@code n.a.} if none is found or it is blank.
	 */
	static AttackerInfo fromLogInfos(List<String> logInfos) {
		for (String logInfo : logInfos) {
			if (logInfo.contains("RemoteAddress:")) {
				for (String part : logInfo.split(";")) {
					if (part.startsWith("RemoteAddress:")) {
						String value = part.substring("RemoteAddress:".length());
						return new AttackerInfo(value.isBlank() ? NOT_AVAILABLE : value);
					}
				}
				// Only the first entry containing the marker is examined: "a; RemoteAddress:x"
				// splits into a part with a leading space, which fails startsWith, so the result
				// is n.a.
				break;
			}
		}
		return new AttackerInfo(NOT_AVAILABLE);
	}

}
