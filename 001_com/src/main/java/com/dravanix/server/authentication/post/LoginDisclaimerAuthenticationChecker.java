/*
 * Enforces acceptance of the login disclaimer when dravanix.disclaimer.login.enabled is set, and
 * skips requests from the Outlook add-in or a Microsoft Edge WebView2 browser. The user is loaded
 * from the database by login name, and the disclaimer hash and language are resolved through
 * IDisclaimerManager before prior acceptance is checked. If no acceptance is on record, an
 * acceptance flag sent with the login details records it through ILicenseManager together with the
 * client address. Without that flag, LoginDisclaimerAuthenticationException aborts the login and
 * carries the language to show.
 */
package com.dravanix.server.authentication.post;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IDisclaimerAcceptedDescriptor;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.authentication.exception.post.LoginDisclaimerAuthenticationException;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.manager.disclaimer.IDisclaimerManager;
import com.dravanix.server.manager.user.FindDravanixUserInDatabaseByEmailOrUsername;
import com.dravanix.server.model.User;
import com.dravanix.webui.util.WebuiTools;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * {@link PostAuthenticationChecker} which checks if the user has accepted the login disclaimer.
 */
@Component("loginDisclaimerAuthChecker")
@RequiredArgsConstructor
@Log4j2
@Order(9)
public class LoginDisclaimerAuthenticationChecker implements PostAuthenticationChecker {

    private final IDisclaimerManager disclaimerManager;
    private final FindDravanixUserInDatabaseByEmailOrUsername findDravanixUserInDatabaseByEmailOrUsername;
    private final IConfigManager configManager;
    /**
     * Used only to record the remote address when the disclaimer is accepted during login.
     */
    private final HttpServletRequest request;
    private final ILicenseManager licenseManager;

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public void checkAuthentication(final Authentication authentication) throws AuthenticationException {
        if (isLoginDisclaimerEnabled() && !isOutlookRequest()) {
            final String username = authentication.getName();
            // The authentication name is passed as both the email and the username argument; a
            // null result is logged and the login continues unchecked.
            final User user = findDravanixUserInDatabaseByEmailOrUsername.findDravanixUserInDatabaseByEmailOrUsername(username, username);
            if (user == null) {
                log.error("Unable to find user for login disclaimer. This should not be possible");
                return;
            }
            final String userLanguage = user.getLanguage();
            // A blank language falls back to the default: a user language of null, empty or
            // whitespace such as "  " uses getDefaultDisclaimerLanguage(), while "de" is kept. The
            // same language then feeds the acceptance check, the stored acceptance and the
            // exception.
            final String disclaimerLanguageToUse = StringUtils.isBlank(userLanguage) ? disclaimerManager.getDefaultDisclaimerLanguage() : userLanguage;
            final String loginDisclaimerHash = disclaimerManager.findLoginDisclaimerHashForUser(user);
            final boolean hasUserAcceptedDisclaimer = disclaimerManager.hasUserAcceptedDisclaimer(user, loginDisclaimerHash, IDisclaimerAcceptedDescriptor.DisclaimerType.LOGIN_DISCLAIMER, disclaimerLanguageToUse);
            if (!hasUserAcceptedDisclaimer) {
                // Details of any other type default to "false"; Boolean.parseBoolean ignores case
                // and treats null as false, so only a value like "true" or "TRUE" counts as
                // acceptance.
                final boolean acceptedDisclaimerPerPrompt = Boolean.parseBoolean(((authentication.getDetails() instanceof CustomWebAuthenticationDetails) ? ((CustomWebAuthenticationDetails) authentication.getDetails()).getUserGivenLoginDisclaimerAccepted() : ("false")));

                // Acceptance given with this login is stored and the method returns normally, so
                // the same login goes on without a second round trip.
                if (acceptedDisclaimerPerPrompt) {
                    // If we reach this point, the user exists in our database, so we can accept the disclaimer
                    licenseManager.acceptDisclaimer(
                        loginDisclaimerHash, user, IDisclaimerAcceptedDescriptor.DisclaimerType.LOGIN_DISCLAIMER.getValue(), disclaimerLanguageToUse,
                        request.getRemoteAddr());
                } else {
                    throw new LoginDisclaimerAuthenticationException(disclaimerLanguageToUse);
                }
            }
        }
    }

    private boolean isLoginDisclaimerEnabled() {
        return configManager.findValueBoolean("dravanix.disclaimer.login.enabled");
    }

    /**
     * currentRequestAttributes throws IllegalStateException when no request is bound, and the cast
     * requires servlet-based attributes.
     */
    private boolean isOutlookRequest() {
        final ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        final var req = servletRequestAttributes.getRequest();
        return WebuiTools.isOutlookAddIn(req.getHeader("User-Agent")) || WebuiTools.isMicrosoftEdgeWebView2Browser(req);
    }
}
