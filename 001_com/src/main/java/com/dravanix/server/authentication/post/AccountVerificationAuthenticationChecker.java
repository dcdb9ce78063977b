/*
 * Runs after a user has authenticated and blocks the login while the account still needs
 * verification. The username from the Authentication is checked against
 * LoginAccountVerificationManager, and Kerberos single sign-on tokens go to a separate check. When
 * verification is required, an AccountVerificationAuthenticationException is thrown. It carries
 * the username, the manager and a flag derived from the current request's User-Agent, so the login
 * stops at this checker.
 */
package com.dravanix.server.authentication.post;

import com.dravanix.security.kerberos.KerberosAuthenticationToken;
import com.dravanix.server.authentication.exception.post.AccountVerificationAuthenticationException;
import com.dravanix.server.manager.verification.LoginAccountVerificationManager;
import com.dravanix.webui.util.WebuiTools;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.core.annotation.Order;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * {@link PostAuthenticationChecker} which checks if an account verification is required for the given user.
 */
@Component("emailVerificationAuthChecker")
@Order(5)
@Log4j2
@RequiredArgsConstructor
public class AccountVerificationAuthenticationChecker implements PostAuthenticationChecker {

    private final LoginAccountVerificationManager loginAccountVerificationManager;

    @Override
    public void checkAuthentication(final Authentication authentication) throws AuthenticationException {
        final String username = authentication.getName();
        final boolean loginVerificationRequired;

        // Only KerberosAuthenticationToken instances take the SSO-specific check; every other
        // token type uses the general one.
        if (authentication instanceof KerberosAuthenticationToken) {
            loginVerificationRequired = loginAccountVerificationManager.isVerificationRequiredForKerberosSso(username);
        } else {
            loginVerificationRequired = loginAccountVerificationManager.isVerificationRequired(username);
        }

        if (loginVerificationRequired) {
            // The third argument is true unless the request comes from a process client, so it is
            // also true when no servlet request is bound to the thread.
            throw new AccountVerificationAuthenticationException(username, loginAccountVerificationManager, !isProcessClientRequest());
        }
    }

    private static boolean isProcessClientRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Returns false when the thread has no request attributes or they are not servlet-based,
        // which makes the exception flag above true instead of failing.
        if (!(requestAttributes instanceof ServletRequestAttributes)) {
            return false;
        }
        HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
        return WebuiTools.isProcessClient(request.getHeader("User-Agent"));
    }

    @Override
    public boolean isInteractive() {
        return true;
    }
}
