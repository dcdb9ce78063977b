/*
 * Decides whether the current authentication may run global reports, and backs the
 * RequireGlobalReportAccess check: admins and root always pass, user admins pass only when their
 * restriction setting is off, and everyone else is refused.
 */
package com.dravanix.server.manager.report;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.manager.security.FindLoggedInUser;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class GlobalReportAccess {

    private final FindLoggedInUser findLoggedInUser;
    private final LoadConfigService loadConfigService;


    public boolean isAllowed(Authentication authentication) {
        if (authentication == null || !authentication.isAuthenticated()) {
            return false;
        }
        // check if needed authority
        var authorities = authentication.getAuthorities();
        // ROLE_ADMIN or ROLE_ROOT grants access at once, before any user lookup or config read.
        if (authorities.stream().anyMatch(x -> "ROLE_ADMIN".equals(x.getAuthority()) || "ROLE_ROOT".equals(x.getAuthority()))) {
            return true;
        }

        if (authorities.stream().noneMatch(x -> "ROLE_USER_ADMIN".equals(x.getAuthority()))) {
            return false;
        }

        // if the required authority is found, check for user restriction
        var user = findLoggedInUser.findLoggedInUser();
        if (user == null) {
            return false;
        }
        // A null setting fails the FALSE check below, so only an explicit false grants access.
        var restrictionTurnedOn = loadConfigService.loadValueBoolean("dravanix.userAdmin.restrict.enabled", user);
        return Boolean.FALSE.equals(restrictionTurnedOn);
    }

}
