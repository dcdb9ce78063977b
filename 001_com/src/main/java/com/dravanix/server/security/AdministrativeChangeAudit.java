/*
 * Writes the administrative changes that alter who holds root rights or how an account signs in
 * to the administrative change log (logger com.dravanix.audit.AdministrativeChange, which the
 * logging configuration sends to the security log at INFO). Each line names the acting user, the
 * impersonating administrator where there is one, and the affected account.
 */
package com.dravanix.server.security;

import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.authentication.UserPrincipal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class AdministrativeChangeAudit {

    private static final Logger LOG = LogManager.getLogger("com.dravanix.audit.AdministrativeChange");

    private static final String GROUP_ROOT = "GROUP_ROOT";
    private static final String ROLE_ROOT = "ROLE_ROOT";

    private AdministrativeChangeAudit() {
    }

    /**
     * Records that the user joined or left the group, if the group grants root rights (it is
     * GROUP_ROOT or holds ROLE_ROOT); other memberships are no root membership and are not
     * recorded.
     *
     * @param added true when the user joined the group, false when it left
     */
    public static void rootMembershipChanged(IUser user, IUserGroup group, boolean added) {
        if (!grantsRoot(group)) {
            return;
        }
        LOG.info("Root membership {} user [{}] in group [{}] {}", added ? "granted to" : "revoked from",
                user.getUuid(), group.getUuid(), actor());
    }

    /**
     * Records that the authenticator app of the user was reset, so the user has to register it
     * again.
     */
    public static void authAppReset(String userUuid) {
        LOG.info("TFA authenticator app of user [{}] reset {}", userUuid, actor());
    }

    private static boolean grantsRoot(IUserGroup group) {
        return GROUP_ROOT.equals(group.getName()) || group.isMemberOfRole(ROLE_ROOT);
    }

    /**
     * "by user [uuid]", followed by the impersonating administrator when the change runs in an
     * impersonation, or "by the system" outside an authenticated request.
     */
    private static String actor() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return "by the system";
        }
        Object principal = authentication.getPrincipal();
        String actor = switch (principal) {
            case UserPrincipal userPrincipal -> "by user [" + userPrincipal.getUserUuid() + "]";
            case IUser user -> "by user [" + user.getUuid() + "]";
            case null, default -> "by [" + authentication.getName() + "]";
        };
        return ImpersonationAuditContext.actorUuid(authentication)
                .map(impersonator -> actor + " impersonated by administrator [" + impersonator + "]")
                .orElse(actor);
    }
}
