/*
 * Denies a client login by a super admin unless the configuration key
 * dravanix.client.superadmin.login.allowed is true. Only requests whose User-Agent marks a process
 * client or an Outlook add-in are examined, and all other logins pass untouched. The user is
 * resolved from the Authentication, and a blocked login throws AuthenticationFailedException with
 * CLIENT_SUPERADMIN_BLOCKED.
 */
package com.dravanix.server.authentication.post;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.server.security.domain.auth.infrastructure.AuthFailedType;
import com.dravanix.server.security.domain.auth.infrastructure.AuthenticationFailedException;
import com.dravanix.util.SecurityUtil;
import com.dravanix.webui.util.WebuiTools;

import lombok.RequiredArgsConstructor;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * {@link PostAuthenticationChecker} which checks if the client login for the super admin is allowed.
 */
@Component("clientSuperAdminPostAuthenticationChecker")
@Order(3)
@RequiredArgsConstructor
public class ClientSuperAdminPostAuthenticationChecker implements PostAuthenticationChecker {

    private final LoadConfigService loadConfigService;

    @Override
    public void checkAuthentication(final Authentication authentication) {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, and the cast needs servlet-based attributes, so this checker must run inside an
        // HTTP request.
        final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        final String userAgent = servletRequestAttributes.getRequest().getHeader(HttpHeaders.USER_AGENT);
        if (WebuiTools.isProcessClient(userAgent) || WebuiTools.isOutlookAddIn(userAgent)) {
            final IUser user = AuthenticationHelper.getUserFromAuthentication(authentication);

            // A null user or a user who is not a super admin is let through without reading the
            // configuration, because && stops at the first false operand.
            if (user != null && SecurityUtil.isSuperAdmin(user) && !loadConfigService.loadValueBooleanPrimitive("dravanix.client.superadmin.login.allowed")) {
                throw new AuthenticationFailedException("Login for user [" + user.getUuid() + "] denied because the super admin must not log in via a client", AuthFailedType.CLIENT_SUPERADMIN_BLOCKED);
            }
        }
    }
}
