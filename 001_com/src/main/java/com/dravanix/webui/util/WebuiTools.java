/*
 * Static helpers for web UI views: they format sizes, dates and timestamps, read and sort session
 * notifications, check permissions and navigation visibility, and detect the browser from the
 * User-Agent. Navigation visibility is decided by hasPermissionToViewEntry, which chains
 * release-flag, license, module, role and enterprise-UI checks read from the entry's attribute
 * map; every check must pass. Permission strings are '|'-separated alternatives, where a GROUP_
 * prefix means group membership and any other name means a role. Browser detection lower-cases the
 * agent and tests substrings in a fixed order, so the first matching branch wins.
 */
package com.dravanix.webui.util;

import com.dravanix.config.type.FileConfigType;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.license.LicenseUtil;
import com.dravanix.user.UserHelper;
import com.dravanix.util.Assert;
import com.dravanix.util.FileUtil;
import com.dravanix.util.HashUtil;
import com.dravanix.util.ReflectionUtil;
import com.dravanix.util.SecurityUtil;
import com.dravanix.util.StringUtil;
import com.dravanix.webui.navigation.NavigationEntry;
import com.dravanix.webui.navigation.NavigationInstance;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@Log4j2
public class WebuiTools {

    /**
     * Lower-case key for Chrome on iOS. getBrowserName checks it only inside the WebKit branch,
     * after the BlackBerry and Macintosh tests.
     */
    public static final String BROWSER_OS_MACINTOSH_MOBILE_CHROME = "crios";
    public static final String BROWSER_NAME_CHROME = "chrome";

    public static final String BROWSER_NAME_CHROME_MOBILE = "chromeMobile";
    public static final String BROWSER_NAME_FIREFOX = "firefox";

    public static final String BROWSER_NAME_FIREFOX_MOBILE = "firefoxMobile";
    public static final String BROWSER_NAME_EDGE = "edge";
    public static final String BROWSER_NAME_IE = "ie";
    public static final String BROWSER_NAME_SAFARI = "safari";
    public static final String BROWSER_NAME_SAFARI_MOBILE = "safariMobile";
    public static final String BROWSER_NAME_UNKNOWN = "unknown";
    /**
     * Returned when there is no User-Agent at all.
     */
    public static final String BROWSER_NAME_HIDDEN = "hidden";
    public static final String BROWSER_NAME_BLACKBERRY = "blackberry";
    public static final String BROWSER_NAME_OUTLOOK = "outlook";
    public static final String BROWSER_NAME_PROCESS = "process";
    /**
     * Separates role names in an entry's visibleFor attribute, and every listed role is required.
     */
    public static final String SEPARATOR_AND = "&";

    private static final String BROWSER_KEY_FIREFOX = "firefox";
    /**
     * A generic "mobile" token, consulted only after a Firefox match to pick the mobile variant.
     */
    private static final String BROWSER_KEY_FIREFOX_MOBILE = "mobile";
    /**
     * "edg" matches both "edg/" and "edge/" tokens. It is tested before the Chrome key because
     * Chromium-based Edge agents also contain "chrome".
     */
    private static final String BROWSER_KEY_EDGE = "edg";
    private static final String BROWSER_KEY_CHROME = "chrome";
    private static final String BROWSER_KEY_IE_LEGACY = "msie";
    private static final String BROWSER_KEY_IE_MODERN = "trident";
    private static final String BROWSER_KEY_WEBKIT = "applewebkit";
    private static final String BROWSER_KEY_BLACKBERRY_10 = "bb10";
    private static final String BROWSER_KEY_BLACKBERRY_PLAYBOOK = "rim tablet";
    private static final String BROWSER_KEY_BLACKBERRY_7 = "blackberry";
    private static final String[] BROWSER_IE_VERSIONS = {"8.0", "9.0", "10.0", "11.0"};
    private static final String BROWSER_OS_ANDROID = "android";
    private static final String BROWSER_OS_MACINTOSH = "macintosh";
    private static final String BROWSER_DEVICE_IPAD = "ipad";
    private static final String BROWSER_DEVICE_IPHONE = "iphone";
    private static final String BROWSER_MICROSOFT_EDGE_WEBVIEW2 = "Microsoft Edge WebView2";
    /**
     * Client-hint header read by isMicrosoftEdgeWebView2Browser.
     */
    public static final String WEBVIEW2_KEY_SEC_CH_UA = "Sec-CH-UA";

    private WebuiTools() {
    }

    public static String formatFileSize(long size) {
        return FileUtil.bytesToString(size);
    }

    public static Map<String, NotificationBarUtil.NotificationMessage> getNotificationBarMessage(
            HttpServletRequest request) {
        // getSession(false) never creates a session, so the result may be null when none exists.
        Map<String, NotificationBarUtil.NotificationMessage> sessionMessages =
                NotificationBarUtil.getMessages(request.getSession(false));

        Map<String, NotificationBarUtil.NotificationMessage> messages;
        if (sessionMessages != null) {
            // Copies the map so that sortNotifications never receives the session's own map. A
            // null map becomes an empty one.
            messages = new HashMap<>(sessionMessages);
        } else {
            messages = new HashMap<>(1);
        }

        messages = NotificationBarUtil.sortNotifications(messages);

        return messages;
    }

    /**
     * Commons abbreviate adds "..." past maxLength, so ("abcdefgh", 6) gives "abc...". A maxLength
     * below 4 throws IllegalArgumentException and a null string stays null.
     */
    public static String getShortString(String theString, int maxLength) {
        return StringUtils.abbreviate(theString, maxLength);
    }

    public static boolean hasPermission(IUser user, String requiredPermissionOrGroup) {
        // An empty requirement or a null user always denies. For "GROUP_admins|editor", access is
        // granted if the user is in the group (the full prefixed name goes to isMemberOfGroup) or
        // holds role editor.
        if (StringUtils.isEmpty(requiredPermissionOrGroup)) {
            return false;
        }

        if (user == null) {
            return false;
        }

        // check all '|'-separated permissions, any match grants access
        for (String perm : requiredPermissionOrGroup.split("\\|")) {
            if (perm.startsWith("GROUP_")) {
                if (UserHelper.isMemberOfGroup(perm, user.getGroups())) {
                    return true;
                }
            } else {
                if (user.isMemberOfRole(perm)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRoleInGroup(IUserGroup group, String roleToSearch) {
        return group.isMemberOfRole(roleToSearch);
    }

    public static boolean isGivenUserInGroup(IUser user, String groupName) {
        return SecurityUtil.isUserInGroup(user, groupName);
    }

    public static boolean isPartOfBreadCrumb(NavigationEntry uri, NavigationInstance navigation) {
        // The result depends on how NavigationEntry defines equality in the breadcrumb list's
        // contains.
        return navigation.getBreadCrumb().contains(uri);
    }

    public static String formatTimestamp(long timestamp) {
        // Zero is treated as unset. Other values use the pattern yyyy-MM-dd HH:mm in the JVM
        // default time zone.
        if (timestamp == 0) {
            return "";
        }
        return FastDateFormat.getInstance("yyyy-MM-dd HH:mm").format(timestamp);
    }

    public static String formatTimestamp(long timestamp, Locale locale) {
        // No explicit zero check is needed here, because new Date(0) reaches formatDate's epoch
        // test and gives "".
        Date date = new Date(timestamp);
        return formatDate(date, locale);
    }

    public static String formatDate(Date date) {
        // A null date gives "N/A" and the epoch instant gives "", which tells a missing value
        // apart from an unset one. The same rule holds in formatDate(Date, Locale) and formatTime.
        if (date == null) {
            return "N/A";
        }
        if (date.getTime() == 0) {
            return "";
        }
        return FastDateFormat.getInstance().format(date);
    }

    public static String formatDate(Date date, Locale locale) {
        if (date == null) {
            return "N/A";
        }
        if (date.getTime() == 0) {
            return "";
        }
        // Uses the SHORT date and SHORT time style of the given locale. A new DateFormat is
        // created per call because DateFormat is not thread-safe.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(date);
    }

    public static String formatTime(Date date) {
        if (date == null) {
            return "N/A";
        }
        if (date.getTime() == 0) {
            return "";
        }
        // ISO 8601 extended time, HH:mm:ss, in the default time zone, with the date part dropped.
        return DateFormatUtils.ISO_8601_EXTENDED_TIME_FORMAT.format(date);
    }

    public static List<String> convertStringToList(String string, String separator) {
        return StringUtil.convertStringToList(string, separator);
    }

    /**
     * Checks the release flag, licensing, module, role and enterprise UI requirements of the entry.
     */
    public static boolean hasPermissionToViewEntry(IUser user, NavigationEntry entry,
                                                   Map<String, Serializable> navigationContext,
                                                   Map<String, Boolean> featureFlags) {
        Assert.notNull(entry, "Uri may not be null!");

        // Runs after the entry null check, so a null entry throws even when there is no user.
        if (user == null) {
            return false;
        }

        // && short-circuits in this order, so role and license lookups run only when the earlier
        // checks pass. The enterprise-UI result is negated because a match hides the entry.
        return areReleaseFlagRequirementsMet(entry, navigationContext, featureFlags) &&
                areLicensingRequirementsMet(user, entry) &&
                areModuleRequirementsMet(user, entry) &&
                areRoleRequirementsMet(user, entry) &&
                !isHiddenByEnterpriseUI(user, entry);
    }

    private static boolean areModuleRequirementsMet(IUser user, NavigationEntry entry) {
        // requiresModule is a ','-separated list in which every item is required. Each item goes
        // through hasPermission, so "a|b,c" needs (a or b) and c. A missing attribute passes.
        String requiredModules = entry.getAttrs().get("requiresModule");
        if (requiredModules != null) {
            // split them by ',' and check permission
            for (String module : requiredModules.split(",")) {
                if (!hasPermission(user, module)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean areRoleRequirementsMet(IUser user, NavigationEntry entry) {
        String userRoleNames = entry.getAttrs().get("visibleFor");
        // A missing visibleFor attribute hides the entry, which is stricter than the other
        // attribute checks.
        if (userRoleNames == null) {
            return false;
        }
        String[] roleNames = userRoleNames.split(WebuiTools.SEPARATOR_AND);
        Set<? extends IRole> userRoles = user.getRoles();
        for (String role : roleNames) {
            // Names are trimmed, so "admin & editor" requires both admin and editor.
            if (!isRoleContained(userRoles, role.trim())) {
                return false;
            }
        }
        return true;
    }

    private static boolean areLicensingRequirementsMet(IUser user, NavigationEntry entry) {
        // Passes when requiresLicense is absent or not exactly "true", when the account type is 2,
        // or when any of the user's role names is in IRole.SECUROOMS_LICENSED_ROLES.
        return !"true".equals(entry.getAttrs().get("requiresLicense")) ||
                user.getAccountType() == 2 ||
                CollectionUtils.containsAny(user.getRoles().stream().map(IRole::getName).collect(Collectors.toSet()),
                        Set.of(IRole.SECUROOMS_LICENSED_ROLES));
    }

    private static boolean areReleaseFlagRequirementsMet(NavigationEntry entry,
                                                         Map<String, Serializable> navigationConfig,
                                                         Map<String, Boolean> featureFlags) {
        String requiresFeature = entry.getAttrs().get("requiresFeature");
        String requiresNotFeature = entry.getAttrs().get("requiresNotFeature");

        // With no flag attributes the entry passes. Naming the same flag as both required and
        // forbidden always fails with a warning.
        if (requiresFeature == null && requiresNotFeature == null) {
            return true;
        } else if (requiresFeature != null && requiresFeature.equals(requiresNotFeature)) {
            log.warn("Feature flag cannot be required to be set and not set at the same time!");
            return false;
        }

        // A required flag counts as set if Boolean.TRUE is found in either the navigation context
        // or the feature flags.
        Boolean isRequiredFeatureFlagSet = requiresFeature != null &&
                (Boolean.TRUE.equals(navigationConfig.get(requiresFeature)) ||
                        Boolean.TRUE.equals(featureFlags.get(requiresFeature)));

        // A forbidden flag counts as met only if it maps explicitly to Boolean.FALSE in either
        // map; a flag absent from both is null and does not pass. When both attributes are given,
        // meeting either one suffices. With requiresNotFeature="x", a context without x and
        // featureFlags {x=false}, the entry passes.
        return Boolean.valueOf(requiresNotFeature != null &&
                (Boolean.FALSE.equals(navigationConfig.get(requiresNotFeature)) ||
                        Boolean.FALSE.equals(featureFlags.get(requiresNotFeature)))) ||
                isRequiredFeatureFlagSet;
    }

    public static boolean hasConfigEnabledToViewEntry(NavigationEntry entry, Map<String, Serializable> config) {
        Assert.notNull(entry, "Entry may not be null!");

        // A missing configValue attribute passes. Otherwise the named key must map to
        // Boolean.TRUE, so a missing key or the String "true" hides the entry.
        String configName = entry.getAttrs().get("configValue");

        if (configName == null) {
            return true;
        }

        return Boolean.TRUE.equals(config.get(configName));
    }

    private static boolean isRoleContained(Set<? extends IRole> userRoles, String roleToSearch) {
        // An exact name test: one of the searched names, which "A|B" lists as alternatives, must
        // equal one of the user's role names. A user holding role "admin" does not satisfy
        // "superadmin". The loop does not stop at the first match.
        boolean hasAccess = false;
        for (IRole userRole : userRoles) {
            if (Arrays.asList(roleToSearch.split("\\|")).contains(userRole.getName())) {
                hasAccess = true;
            }
        }
        return hasAccess;
    }

    public static boolean isHiddenByEnterpriseUI(IUser user, NavigationEntry uri) {
        // The attribute must be exactly "true" (case-sensitive). The permission literal goes
        // through hasPermission and is therefore checked as a role name.
        String hiddenByEnterpriseUI =
                uri.getAttrs().get("hiddenByEnterpriseUi");

        // The entry is flagged as hidden by the enterprise UI and the user has the "config.group.enterprise.ui" permission
        return hiddenByEnterpriseUI != null && "true".equals(hiddenByEnterpriseUI) &&
                hasPermission(user, "config.group.enterprise.ui");
    }

    public static boolean isModuleLicensed(String moduleName) {
        // An empty or null name is never licensed. Otherwise the name is looked up as a key in the
        // current license's module map.
        if (StringUtils.isEmpty(moduleName)) {
            return false;
        }

        return LicenseUtil.getLicense().getModules().containsKey(moduleName);
    }

    public static boolean isModuleEnabledProperty(String propertyName) {
        // Both prefix and suffix must match, so "config.group.x.enabled" is true and
        // "config.group.x" is false. A null name throws NullPointerException.
        return propertyName.startsWith("config.group") && propertyName.endsWith(".enabled");
    }

    public static Object getStatic(String fieldName) {
        return ReflectionUtil.getStaticFieldValue(fieldName);
    }

    public static String getBrowserName(HttpServletRequest request) {
        // With no User-Agent header the value is null, which getBrowserName maps to "hidden".
        String userAgentFromRequest = request.getHeader("User-Agent");
        return getBrowserName(userAgentFromRequest);
    }

    /**
     * Parses the client browser name from an HTTP userAgent
     *
     * @param userAgentFromRequest user agent
     * @return browser name
     */
    public static String getBrowserName(String userAgentFromRequest) {
        String name = BROWSER_NAME_HIDDEN;
        if (userAgentFromRequest == null) {
            return name;
        }

        // Lower-casing once lets every key below be written in lower case.
        String userAgent = userAgentFromRequest.toLowerCase();

        if (userAgent.contains(BROWSER_KEY_EDGE)) {
            name = BROWSER_NAME_EDGE;
        } else if (userAgent.contains(BROWSER_KEY_FIREFOX)) {
            if (userAgent.contains(BROWSER_KEY_FIREFOX_MOBILE)) {
                name = BROWSER_NAME_FIREFOX_MOBILE;
            } else {
                name = BROWSER_NAME_FIREFOX;
            }
        } else if (userAgent.contains(BROWSER_KEY_IE_LEGACY) &&
                (userAgent.contains(BROWSER_IE_VERSIONS[0]) ||
                        userAgent.contains(BROWSER_IE_VERSIONS[1]) || userAgent.contains(BROWSER_IE_VERSIONS[2]))) {
            // identify legacy IE versions here
            name = BROWSER_NAME_IE;
        } else if (userAgent.contains(BROWSER_KEY_IE_MODERN)) {
            // always identify modern IE versions as compatible
            name = BROWSER_NAME_IE;
        } else if (userAgent.contains((BROWSER_KEY_CHROME))) {
            // Reached only without "edg", so Chromium-based agents that are not Edge land here.
            // "android" selects the mobile name.
            if (userAgent.contains(BROWSER_OS_ANDROID)) {
                name = BROWSER_NAME_CHROME_MOBILE;
            } else {
                name = BROWSER_NAME_CHROME;
            }
        } else if (userAgent.contains(BROWSER_KEY_WEBKIT)) {
            // Reached only without "chrome". BlackBerry is tested before Macintosh and "crios"
            // after it, so an iPhone Safari agent without "macintosh" gives safariMobile.
            if (userAgent.contains(BROWSER_KEY_BLACKBERRY_10) ||
                    userAgent.contains(BROWSER_KEY_BLACKBERRY_7) ||
                    userAgent.contains(BROWSER_KEY_BLACKBERRY_PLAYBOOK)) {
                name = BROWSER_NAME_BLACKBERRY;
            } else if (userAgent.contains(BROWSER_OS_MACINTOSH)) {
                name = BROWSER_NAME_SAFARI;
            } else if (userAgent.contains(BROWSER_OS_MACINTOSH_MOBILE_CHROME)) {
                name = BROWSER_NAME_CHROME_MOBILE;
            } else {
                name = BROWSER_NAME_SAFARI_MOBILE;
            }
        } else if (isOutlookAddIn(userAgent)) {
            name = BROWSER_NAME_OUTLOOK;
        } else if (isProcessClient(userAgent)) {
            name = BROWSER_NAME_PROCESS;
        } else {
            log.debug("Can not determine browser name for user-agent {}", userAgent);
            name = BROWSER_NAME_UNKNOWN;
        }
        return name;
    }

    public static boolean isMobileBrowser(String userAgentFromRequest) {
        // A token test for ipad, iphone or android, independent of getBrowserName, so an Android
        // Chrome agent is both chromeMobile and mobile. A null agent is never mobile.
        boolean isMobile = false;
        if (userAgentFromRequest != null) {
            String userAgent = userAgentFromRequest.toLowerCase();
            if (userAgent.contains((BROWSER_DEVICE_IPAD)) || userAgent.contains((BROWSER_DEVICE_IPHONE)) ||
                    userAgent.contains(BROWSER_OS_ANDROID)) {
                isMobile = true;
            }
        }
        return isMobile;
    }

    public static boolean isOutlookAddIn(String userAgent) {
        return StringUtils.containsIgnoreCase(userAgent, "OutlookClient");
    }

    public static boolean isMicrosoftEdgeWebView2Browser(HttpServletRequest request) {
        if (request == null) {
            return false;
        }

        // The brand text is matched with exact case. A null request or an absent header returns
        // false.
        String header = request.getHeader(WEBVIEW2_KEY_SEC_CH_UA);
        if (header != null) {
            return header.contains(BROWSER_MICROSOFT_EDGE_WEBVIEW2);
        }

        return false;
    }

    public static boolean isProcessClient(String userAgent) {
        return StringUtils.containsIgnoreCase(userAgent, "ProcessClient");
    }

    public static boolean isInternetExplorer(HttpServletRequest request) {
        // True for legacy msie 8.0–10.0 agents and for any trident agent, via getBrowserName's
        // classification.
        return StringUtils.equals(getBrowserName(request), BROWSER_NAME_IE);
    }

    public static String getFavIconVersion(Object favIcon) {
        // The MD5 of the file content is URL-encoded, so the version changes whenever the content
        // changes. Any other object, null included, logs an error and returns "".
        if (favIcon instanceof FileConfigType.FileContent fileContent) {
            return URLEncoder.encode(HashUtil.createMD5(fileContent.getContent()), StandardCharsets.UTF_8);
        }
        log.error("Can not encode hash for url, favicon hash is not calculated, " + "because its not of type {}",
                FileConfigType.FileContent.class.getSimpleName());
        return "";
    }
}
