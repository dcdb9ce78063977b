/*
 * Collects in memory the user uuids whose Outlook add-in reports a version that compares lower
 * than cachedVersion. handleRequest filters requests by URI and user-agent, extracts the version
 * and calls addOutlookUser, which checks the version format and records at most one entry per
 * uuid, up to MAX_TRACKED_USERS. Every map access in the shown methods goes through one static
 * lock: getCollectedUsers and getCollectedUsersCount read the map, and drainCollectedUsers hands
 * the entries off and empties it. Nothing is recorded until cachedVersion has been set.
 */
package com.dravanix.server.service;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.webui.util.OutlookUtil;
import com.dravanix.webui.util.WebuiTools;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * A service to track users with outdated OutlookAddin-versions.
 */
@Component
@RequiredArgsConstructor
@Log4j2
public class OutlookUpdateCounterService {

    private static final Pattern VERSION_PATTERN = Pattern.compile("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:\\.(0|[1-9]\\d*))?$");

    /**
     * Static, so one lock is shared by all instances of the class and guards the instance map.
     */
    private static final Object[] USERS_MODIFICATION_LOCK = new Object[0];

    /**
     * Hard cap on tracked outdated users between drains, so that a flood of distinct
     * user uuids cannot grow the map without bound.
     */
    private static final int MAX_TRACKED_USERS = 5_000;

    private final LoadConfigService loadConfigService;

    /**
     * Reference version for the comparison; while it is null, addOutlookUser records nothing.
     */
    @Setter
    @Getter
    protected String cachedVersion = null;

    /**
     * Maps user uuid to the outdated version first seen for that user; it is a plain HashMap, so
     * it is only touched under USERS_MODIFICATION_LOCK.
     */
    protected Map<String, String> outlookUsers = new HashMap<>();

    /**
     * Adds a user to the counter if the used OutlookAddin-version is outdated.
     * @param user the user
     * @param userOutlookVersion the version of the used OutlookAddin
     */
    public void addOutlookUser(String user, String userOutlookVersion) {

        synchronized (USERS_MODIFICATION_LOCK) {
            // The duplicate check comes first, so a user who is already tracked returns silently,
            // keeps the first recorded version and never triggers the capacity warning.
            if (outlookUsers.containsKey(user)) {
                return;
            }

            // Once 5000 entries are held, new users are dropped with a warning until
            // drainCollectedUsers clears the map.
            if(outlookUsers.size() >= MAX_TRACKED_USERS) {
                log.warn("Outlook update tracker reached capacity ({} users). New user {} will not be tracked until the next drain.", MAX_TRACKED_USERS, user);
                return;
            }

            if (cachedVersion == null) {
                return;
            }

            // A null version would make the matcher throw; handleRequest only passes non-blank
            // versions.
            if (!validateVersionNumber(user, userOutlookVersion)) {
                return;
            }

            // Only a negative result from cmpVersions(version, cachedVersion) records the user.
            if (isUserOutlookVersionOutdated(userOutlookVersion)) {
                outlookUsers.put(user, userOutlookVersion);
            }
        }
    }

    protected boolean validateVersionNumber(String user, String outlookVersion) {
        boolean result = VERSION_PATTERN.matcher(outlookVersion).matches();
        if(!result) {
            log.warn("invalid version format for addOutlookUser {} with version '{}'", user, outlookVersion);
        }
        return result;
    }

    private boolean isUserOutlookVersionOutdated(String version) {
        return OutlookUtil.cmpVersions(version, cachedVersion) < 0;
    }

    /**
     * Returns an immutable snapshot of all collected users (userUuid → their outdated OutlookAddin-version).
     *
     * @return an immutable copy of the collected users and their versions
     */
    public Map<String, String> getCollectedUsers() {
        synchronized (USERS_MODIFICATION_LOCK) {
            // Map.copyOf returns an unmodifiable copy, so later additions or drains do not change
            // what the caller holds.
            return Map.copyOf(outlookUsers);
        }
    }

    /**
     * @return the current number of distinct users with outdated OutlookAddin-versions.
     */
    public int getCollectedUsersCount() {
        synchronized (USERS_MODIFICATION_LOCK) {
            return outlookUsers.size();
        }
    }

    /**
     * Atomically returns a snapshot of all collected users and clears the in-memory map.
     *
     * @return the users that were collected at the time of the call
     */
    public Map<String, String> drainCollectedUsers() {
        synchronized (USERS_MODIFICATION_LOCK) {
            // An empty map returns the shared empty Map.of() without copying.
            if (outlookUsers.isEmpty()) {
                return Map.of();
            }
            Map<String, String> snapshot = Map.copyOf(outlookUsers);
            // Copying and clearing under the same lock means no addOutlookUser call can land
            // between them and be lost.
            outlookUsers.clear();
            return snapshot;
        }
    }

    /**
     * Collects the OutlookAddin version from the {@code user-agent} request header of
     * authentication- and configuration-related requests and tracks the user if that
     * version is outdated. Does nothing when the update notification is disabled.
     *
     * @param request the currently processed request
     * @param userUuid the uuid of the authenticated user the request belongs to
     */
    public void handleRequest(HttpServletRequest request, String userUuid) {
        // The flag is read from configuration on every call, so toggling it takes effect without a
        // restart.
        if (!loadConfigService.loadValueBooleanPrimitive("dravanix.outlook.update.notification.enabled")) {
            return;
        }

        try {
            // Only auth and config API requests, plus the SAML SSO metadata path matched anywhere
            // in the URI, are inspected; all other requests return without reading headers.
            if (request.getRequestURI().startsWith("/api/2/auth") || request.getRequestURI().startsWith("/api/2/config") || request.getRequestURI().contains("/login/saml2/sso/metadata")) {
                final String header = request.getHeader("user-agent");
                if (WebuiTools.isOutlookAddIn(header)) {
                    String outlookVersion = OutlookUtil.extractOTLVersion(header);
                    // Both a blank user uuid and a version that could not be extracted skip
                    // tracking.
                    if (StringUtils.isNotBlank(userUuid) && StringUtils.isNotBlank(outlookVersion)) {
                        addOutlookUser(userUuid, outlookVersion);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Error during check of Outlook Add-in version for update necessity: {}", e.getMessage());
        }
    }
}
