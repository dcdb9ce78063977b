/*
 * Makes header and request values safe to write into log lines, names the codes of the
 * Authorization-Errors header, and opens failure responses to the allowed add-in origins.
 */
package com.dravanix.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public final class HeaderUtil {

    /**
     * The codes a client finds in the Authorization-Errors header of a refused login.
     */
    public enum AuthorizationError {
        WRONG_CREDENTIALS,
        CAPTCHA_REQUIRED,
        TOO_MANY_FAILED_ATTEMPTS,
        LOGIN_RATE_LIMITED,
        TFA_SMS_AUTHORIZATION_FAILED,
        TFA_AUTH_APP_AUTHORIZATION_FAILED,
        TFA_AUTH_APP_REGISTRATION_REQUIRED,
        TFA_SMS_PHONE_REGISTRATION_REQUIRED,
        ACCOUNT_VERIFICATION_REQUIRED,
        ACCOUNT_VERIFICATION_CODE_ERROR,
        ACCOUNT_VERIFICATION_TOO_MANY_CODES,
        ACCOUNT_VERIFICATION_USER_DISABLED,
        ACCOUNT_VERIFICATION_USER_LOCKED,
        LOGIN_DISCLAIMER_REQUIRED
    }

    /**
     * User agents longer than this are cut, so a crafted header can't flood the logs.
     */
    static final int MAX_USER_AGENT_LENGTH = 256;

    private HeaderUtil() {
    }

    /**
     * Replaces CR, LF and the other control characters by '_', so a value can't forge log lines;
     * null stays null.
     */
    public static String sanitizeForLog(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        value.codePoints().forEach(c -> sb.appendCodePoint(Character.isISOControl(c) ? '_' : c));
        return sb.toString();
    }

    /**
     * Like sanitizeForLog, then cut to MAX_USER_AGENT_LENGTH characters.
     */
    public static String sanitizeUserAgent(String userAgent) {
        String sanitized = sanitizeForLog(userAgent);
        return sanitized != null && sanitized.length() > MAX_USER_AGENT_LENGTH
                ? sanitized.substring(0, MAX_USER_AGENT_LENGTH) : sanitized;
    }

    /**
     * The origin (scheme, host and port if given) of a URL; a value that is not a URL with a
     * scheme and host comes back trimmed as it is.
     */
    public static String extractOrigin(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        try {
            URI uri = URI.create(trimmed);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return trimmed;
            }
            return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (IllegalArgumentException e) {
            return trimmed;
        }
    }

    /**
     * Whether the Origin header names the origin of one of the allowed URLs; a blank origin or no
     * allowed URL gives false.
     */
    public static boolean isOriginAllowed(String origin, String[] allowPaths) {
        if (StringUtils.isBlank(origin) || allowPaths == null) {
            return false;
        }
        return Arrays.stream(allowPaths)
                .filter(StringUtils::isNotBlank)
                .map(HeaderUtil::extractOrigin)
                .anyMatch(allowed -> allowed.equalsIgnoreCase(origin.trim()));
    }

    /**
     * Lets an allowed add-in origin read a failure response: when enabled and the request's
     * Origin is allowed, the origin is allowed with credentials and the error headers are exposed.
     */
    public static void addAccessControlAllowHeader(HttpServletRequest request, HttpServletResponse response,
                                                   boolean originEnabled, String[] allowPaths) {
        String origin = request.getHeader("Origin");
        if (!originEnabled || !isOriginAllowed(origin, allowPaths)) {
            return;
        }
        response.setHeader("Access-Control-Allow-Origin", origin);
        response.setHeader("Access-Control-Allow-Credentials", "true");
        response.setHeader("Access-Control-Expose-Headers", "Authorization-Errors, Retry-After");
        response.addHeader("Vary", "Origin");
    }
}
