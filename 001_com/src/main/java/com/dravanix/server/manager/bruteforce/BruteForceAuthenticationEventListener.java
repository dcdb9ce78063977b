/*
 * Hands the login chain's authentication events to the brute-force protection: every failure
 * event ChainedAuthenticationManager publishes counts a failed login for the submitted name (with
 * the remote address and user agent as log info, in the form the alert mails read), and its
 * success event forgets the failures of the account that logged in.
 */
package com.dravanix.server.manager.bruteforce;

import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.authentication.details.DiagnosticWebAuthenticationDetails;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class BruteForceAuthenticationEventListener {

    private final IBruteForceManager bruteForceManager;

    @EventListener
    public void onAuthenticationFailure(final AbstractAuthenticationFailureEvent event) {
        final var authentication = event.getAuthentication();
        final String logInfo = authentication.getDetails() instanceof DiagnosticWebAuthenticationDetails details
                ? "RemoteAddress:" + details.getRemoteAddress() + ";UserAgent:" + details.getSanitizedUserAgent()
                : "N/A";
        bruteForceManager.registerAuthenticationFailure(authentication.getName(), logInfo);
    }

    @EventListener
    public void onAuthenticationSuccess(final AuthenticationSuccessEvent event) {
        final var authentication = event.getAuthentication();
        bruteForceManager.registerAuthenticationSuccess(authentication.getName(),
                authentication.getPrincipal() instanceof UserPrincipal principal ? principal.getUserUuid() : null);
    }
}
