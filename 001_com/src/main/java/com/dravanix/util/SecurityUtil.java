/*
 * Security predicates over users (anonymous, root, super admin, licensed, protected accounts,
 * group and role membership), the security levels of deliveries, and random keys.
 *
 * Security levels are stored as 0, 10, 20 and 30 and shown to people as levels 1 to 4; levels
 * 20 and above are end-to-end encrypted.
 */
package com.dravanix.util;

import com.dravanix.model.IUser;
import com.dravanix.server.model.User;
import com.dravanix.user.UserHelper;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

public final class SecurityUtil {

    /**
     * Username of the system account that stands for visitors who are not logged in.
     */
    private static final String ANONYMOUS_USERNAME = "anonymoususer";

    private static final String GROUP_ROOT = "GROUP_ROOT";

    private static final String ROLE_ROOT = "ROLE_ROOT";
    private static final String ROLE_ADMIN = "ROLE_ADMIN";
    private static final String ROLE_USER_ADMIN = "ROLE_USER_ADMIN";
    private static final String ROLE_AUDITOR = "ROLE_AUDITOR";

    /**
     * Account type of a user in a licensed group (see User.updateAccountType); 0 is a guest.
     */
    private static final int ACCOUNT_TYPE_LICENSED = 2;

    private static final int SECURITY_LEVEL_MIN = 0;
    private static final int SECURITY_LEVEL_MAX = 30;
    private static final int SECURITY_LEVEL_STEP = 10;

    /**
     * Roles whose holders administer the system or its users and so must never be logged in on
     * someone else's behalf.
     */
    private static final Set<String> PRIVILEGED_ROLES = Set.of(ROLE_ROOT, ROLE_ADMIN, ROLE_USER_ADMIN, ROLE_AUDITOR);

    private static final int RANDOM_KEY_BYTES = 32;

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private SecurityUtil() {
    }

    /**
     * A fresh key from 32 secure random bytes, as 64 lowercase hex characters, so it can go
     * into links as is.
     */
    public static String generateRandomKey() {
        byte[] bytes = new byte[RANDOM_KEY_BYTES];
        SECURE_RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Whether the user is the anonymous system account: a system user named "anonymoususer". A
     * regular account is never anonymous, whatever its name; null is no user and gives false.
     */
    public static boolean isAnonymousUser(IUser user) {
        return user != null && user.isSystemUser() && ANONYMOUS_USERNAME.equals(user.getUsername());
    }

    /**
     * Whether the user is a root administrator: holds ROLE_ROOT or belongs to GROUP_ROOT. Null
     * gives false.
     */
    public static boolean isRootUser(IUser user) {
        return isUserInRole(user, ROLE_ROOT) || isUserInGroup(user, GROUP_ROOT);
    }

    /**
     * Whether the user is the super admin, the account set up with the server and flagged as its
     * super user. Only user entities carry that flag, so any other IUser gives false, as does
     * null.
     */
    public static boolean isSuperAdmin(IUser user) {
        return user instanceof User entity && entity.isSuperUser();
    }

    /**
     * Whether the account holds a licence: it belongs to a licensed group, which gives it the
     * licensed account type (guests don't). Null gives false.
     */
    public static boolean isLicensedAccount(IUser user) {
        return user != null && user.getAccountType() == ACCOUNT_TYPE_LICENSED;
    }

    /**
     * Whether nobody may be logged in as this account through a ticket or impersonation: system
     * accounts (the anonymous user included), the super admin, root administrators and holders
     * of an administrative role (ROOT, ADMIN, USER_ADMIN, AUDITOR). Null counts as protected, so
     * a missing account is never logged in.
     */
    public static boolean isProtectedFromImpersonation(IUser user) {
        if (user == null) {
            return true;
        }
        return user.isSystemUser()
                || isSuperAdmin(user)
                || isRootUser(user)
                || PRIVILEGED_ROLES.stream().anyMatch(user::isMemberOfRole);
    }

    /**
     * Whether the user belongs to the group of exactly this name; null user or name gives false.
     */
    public static boolean isUserInGroup(IUser user, String groupName) {
        return user != null && UserHelper.isMemberOfGroup(groupName, user.getGroups());
    }

    /**
     * Whether the user holds the role of exactly this name; null user or name gives false.
     */
    public static boolean isUserInRole(IUser user, String roleName) {
        return user != null && roleName != null && user.isMemberOfRole(roleName);
    }

    /**
     * The roles a user must not hold for this user to see or grant them: none for ROOT,
     * {ROLE_ROOT} for ADMIN, and {ROLE_ROOT, ROLE_ADMIN, ROLE_AUDITOR} for USER_ADMIN without
     * ADMIN. A null user or one without any of these roles may not administer users at all and
     * gets IllegalArgumentException. The returned set is a new, modifiable one.
     */
    public static Set<String> calculateRolesUserIsNotAllowedToAccess(IUser user) {
        if (user == null) {
            throw new IllegalArgumentException("No user given to calculate the roles it may not access");
        }
        final Set<String> notAllowedRoles = new HashSet<>();
        if (user.isMemberOfRole(ROLE_ROOT)) {
            return notAllowedRoles;
        }
        notAllowedRoles.add(ROLE_ROOT);
        if (!user.isMemberOfRole(ROLE_ADMIN)) {
            notAllowedRoles.add(ROLE_ADMIN);
            notAllowedRoles.add(ROLE_AUDITOR);
            if (!user.isMemberOfRole(ROLE_USER_ADMIN)) {
                throw new IllegalArgumentException("User [" + user.getUuid() + "] has no authority to access user administration roles");
            }
        }
        return notAllowedRoles;
    }

    /**
     * Whether the stored level is none of 0, 10, 20 and 30; -1, as returned for an unknown
     * share, is invalid.
     */
    public static boolean isInvalidSecurityLevel(int securityLevel) {
        return securityLevel < SECURITY_LEVEL_MIN || securityLevel > SECURITY_LEVEL_MAX
                || securityLevel % SECURITY_LEVEL_STEP != 0;
    }

    /**
     * The level as people see it: stored 0, 10, 20 and 30 give 1, 2, 3 and 4. An invalid stored
     * level throws IllegalArgumentException.
     */
    public static int toDisplayLevel(int securityLevel) {
        if (isInvalidSecurityLevel(securityLevel)) {
            throw new IllegalArgumentException("Security level '" + securityLevel + "' is not valid");
        }
        return securityLevel / SECURITY_LEVEL_STEP + 1;
    }
}
