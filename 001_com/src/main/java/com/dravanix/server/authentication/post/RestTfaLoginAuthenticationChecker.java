/*
 * Refuses REST logins from the Outlook add-in or a process client while two-factor login is
 * mandatory for the user. Only requests that RestUtil classifies as REST calls are inspected. The
 * obligation comes from dravanix.obligation.tfa.login, looked up against the resolved user. A match
 * throws AuthenticationFailedException of type TFA_LOGIN_ACTIVE, whose message says a token must
 * be provided.
 */
package com.dravanix.server.authentication.post;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.server.rest.RestUtil;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.server.security.domain.auth.infrastructure.AuthFailedType;
import com.dravanix.server.security.domain.auth.infrastructure.AuthenticationFailedException;
import com.dravanix.webui.util.WebuiTools;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * {@link PostAuthenticationChecker} which checks if the two factor authentication login is allowed through a REST login.
 */
@Component("restTfaLoginAuthenticationChecker")
@RequiredArgsConstructor
@Order(8)
public class RestTfaLoginAuthenticationChecker implements PostAuthenticationChecker {

    private final IConfigManager configManager;

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public void checkAuthentication(final Authentication authentication) {
        // currentRequestAttributes throws IllegalStateException outside a request, so this checker
        // relies on an HTTP request being bound to the thread.
        final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        final HttpServletRequest request = servletRequestAttributes.getRequest();
        if (RestUtil.isRestCall(request)) {
            final String userAgent = request.getHeader(HttpHeaders.USER_AGENT);

            final boolean isOutlookAddin = WebuiTools.isOutlookAddIn(userAgent);
            final boolean isProcessedClient = WebuiTools.isProcessClient(userAgent);

            // Other REST clients pass without any user resolution or configuration lookup.
            if (isOutlookAddin || isProcessedClient) {
                final IUser user = AuthenticationHelper.getUserFromAuthentication(authentication);
                // The user is handed to the lookup even when null, before the null check below,
                // and the result comes back as a plain Object.
                final Object twoFactorsObligationEnabled = configManager.findValueOnPropertyHolder("dravanix.obligation.tfa.login", user);
                // Boolean.TRUE.equals matches only a Boolean true. A null result or the String
                // "true" does not match, so the login is allowed in those cases.
                if (user != null && Boolean.TRUE.equals(twoFactorsObligationEnabled)) {
                    final String userUuid = user.getUuid();
                    throw new AuthenticationFailedException("Login for user: " + userUuid + " denied since two factor authentication is activated and token must be provided.", AuthFailedType.TFA_LOGIN_ACTIVE);
                }
            }
        }
    }
}
