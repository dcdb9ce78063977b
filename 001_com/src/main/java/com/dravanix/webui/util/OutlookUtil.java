/*
 * Reads the version of the Outlook add-in from the user agent it sends ("... OutlookClient/1.4.2
 * ...") and compares add-in versions part by part.
 */
package com.dravanix.webui.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OutlookUtil {

    private static final Pattern OUTLOOK_CLIENT_VERSION = Pattern.compile("OutlookClient[/ ]v?(\\d+(?:\\.\\d+)*)",
            Pattern.CASE_INSENSITIVE);

    private OutlookUtil() {
    }

    /**
     * "Mozilla/5.0 OutlookClient/1.4.2.7" gives "1.4.2.7"; a user agent without a version after
     * OutlookClient, or null, gives null.
     */
    public static String extractOTLVersion(String userAgent) {
        if (userAgent == null) {
            return null;
        }
        Matcher matcher = OUTLOOK_CLIENT_VERSION.matcher(userAgent);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Compares the numeric parts from left to right; a missing part counts as 0, so "1.2" equals
     * "1.2.0". Negative when the first version is lower, positive when it is higher: "1.10.0"
     * against "1.9.3" is positive.
     *
     * @throws NumberFormatException when a part is no number
     * @throws NullPointerException when a version is null
     */
    public static int cmpVersions(String version, String otherVersion) {
        String[] parts = version.trim().split("\\.");
        String[] otherParts = otherVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            long part = i < parts.length ? Long.parseLong(parts[i]) : 0;
            long otherPart = i < otherParts.length ? Long.parseLong(otherParts[i]) : 0;
            if (part != otherPart) {
                return Long.compare(part, otherPart);
            }
        }
        return 0;
    }
}
