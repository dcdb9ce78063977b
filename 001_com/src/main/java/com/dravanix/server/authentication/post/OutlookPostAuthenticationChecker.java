/*
 * Restricts the Outlook add-in to users who hold ROLE_OUTLOOK. The User-Agent of the current
 * request decides whether the check applies, and for other clients nothing happens. A user without
 * the role is refused with AuthenticationFailedException of type OUTLOOK_BLOCKED.
 */
package com.dravanix.server.authentication.post;

import com.dravanix.model.IUser;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.server.security.domain.auth.infrastructure.AuthFailedType;
import com.dravanix.server.security.domain.auth.infrastructure.AuthenticationFailedException;
import com.dravanix.util.SecurityUtil;
import com.dravanix.webui.util.WebuiTools;

import lombok.extern.log4j.Log4j2;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * {@link PostAuthenticationChecker} which checks if the outlook add in is allowed to be used.
 */
@Component("outlookPostAuthenticationChecker")
@Order(3)
@Log4j2
public class OutlookPostAuthenticationChecker implements PostAuthenticationChecker {

    @Override
    public void checkAuthentication(final Authentication authentication) {
        // Needs an active servlet request: currentRequestAttributes throws IllegalStateException
        // when none is bound, and the cast fails for non-servlet attributes.
        final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        final String userAgent = servletRequestAttributes.getRequest().getHeader(HttpHeaders.USER_AGENT);

        if (WebuiTools.isOutlookAddIn(userAgent)) {
            final IUser user = AuthenticationHelper.getUserFromAuthentication(authentication);
            if (!SecurityUtil.isUserInRole(user, "ROLE_OUTLOOK")) {
                // The message falls back to "N/A" because the resolved user may be null at this
                // point.
                throw new AuthenticationFailedException("Login for user [" + (user != null ? user.getUuid() : "N/A") + "] denied because of missing group access right", AuthFailedType.OUTLOOK_BLOCKED);
            }
        }
    }
}
