/*
 * Delegates IAccountService: the password rule comes from the security manager. A refresh reloads
 * the logged-in user and replaces the session's authentication with one that carries the stored
 * account's roles and its current session revision (a changed group membership revokes the
 * sessions of the account, and the session of the user who made the change is kept). A session
 * whose principal is not the slim UserPrincipal is left as it is.
 */
package com.dravanix.server.service;

import com.dravanix.model.IRole;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.service.IAccountService;

import jakarta.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component("accountService")
@RequiredArgsConstructor
@Log4j2
public class AccountServiceImpl extends BaseService implements IAccountService {

    private final ISecurityManager securityManager;

    private final IUserRepository userRepository;

    @Override
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public String getPasswordRegex() {
        return securityManager.getPasswordRegex();
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public void refreshRolesForLoggedInUser() {
        refreshAuthoritiesForLoggedInUser();
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public void refreshAuthoritiesForLoggedInUser() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !(authentication.getPrincipal() instanceof UserPrincipal principal)
                || !(userRepository.findByUuid(principal.getUserUuid()) instanceof User user)) {
            return;
        }
        final UserPrincipal refreshedPrincipal = new UserPrincipal(user.getUuid(), user.getUsername(), user.getEmail(),
                user.getRoles().stream().map(IRole::getName).toList(), user.isEnabled(), user.getSessionRevision());
        final UsernamePasswordAuthenticationToken refreshed = UsernamePasswordAuthenticationToken.authenticated(refreshedPrincipal, null,
                refreshedPrincipal.getAuthorities());
        refreshed.setDetails(authentication.getDetails());
        AuthenticationHelper.setAuthentication(refreshed, currentSession());
        log.debug("Refreshed the authorities of the session of user [{}]", user.getUuid());
    }

    private static HttpSession currentSession() {
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? attributes.getRequest().getSession(false)
                : null;
    }
}
