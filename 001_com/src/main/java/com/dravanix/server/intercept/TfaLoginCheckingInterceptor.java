/*
 * Redirects a logged-in web user to an SMS-based second login step until their session records
 * that step as done for that user. checkLoginObligation lets through bearer-token requests,
 * anonymous authentications, requests with no username and ignored paths. For the remaining
 * requests it requires a session and skips both the secuform case and configurations where TfaUtil
 * reports the SMS step inactive. It then compares the session's checked-UUID attribute with the
 * user's UUID. On a mismatch it redirects to /tfa-sms-login, carrying the original path as the
 * continue parameter, and stops the handler. Authentication is read from Spring Security's
 * thread-bound SecurityContextHolder, so this class only sees the context of the current request
 * thread.
 */
package com.dravanix.server.intercept;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.oauth2.infrastructure.BearerTokenRequestMatcher;
import com.dravanix.server.util.RequestUtil;
import com.dravanix.server.util.TfaUtil;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.SecurityUtil;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.HandlerInterceptor;

@Log4j2
public class TfaLoginCheckingInterceptor implements HandlerInterceptor {

    /**
     * This class only reads this attribute; the check counts as done only while the attribute
     * holds the current user's UUID as a String.
     */
    public static final String SESSION_PARAM_TFA_LOGIN_CHECKED = "sessionParamTfaLoginChecked";

    private final BearerTokenRequestMatcher bearerTokenRequestMatcher = new BearerTokenRequestMatcher();

    private final AuthenticationTrustResolver trustResolver = new AuthenticationTrustResolverImpl();
    
    @Setter
    private IConfigManager configManager;
    
    @Setter
    private ISecurityManager securityManager;

    @Setter
    private FindUserByUsername findUserByUsername;

    /**
     * The set is empty by default, so no path is exempt until it is configured.
     */
    @Setter
    private Set<String> ignoredResourcePaths = Collections.emptySet();

    private boolean ignoreURLForTfaLogin(HttpServletRequest request) {
        String resourcePath = RequestUtil.getResourcePath(request);
        return ignoredResourcePaths.stream().anyMatch(resourcePath::startsWith);
    }

    private boolean isSecuFormSubmission(HttpSession session) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // This continues only for an existing authentication whose authorities are all
        // ROLE_ANONYMOUS. For example, [ROLE_ANONYMOUS] passes, [ROLE_ANONYMOUS, ROLE_USER]
        // returns false, and an empty authority list also passes.
        if (authentication == null || authentication.getAuthorities().stream().anyMatch(authority -> !"ROLE_ANONYMOUS".equals(authority.getAuthority()))) {
            return false;
        }

        // A non-String attribute is treated as absent, and a blank string also yields false.
        Optional<String> optionalUuid = Optional.ofNullable(session.getAttribute("dravanix.permitted.secuform.uuid"))
                .filter(String.class::isInstance)
                .map(String.class::cast);
        return optionalUuid.isPresent() && StringUtils.isNotBlank(optionalUuid.get());
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws IOException {
        return checkLoginObligation(request, response);
    }

    public boolean checkLoginObligation(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String username = securityManager.getLoggedInUsername();
        // Bearer-token requests bypass the check entirely, whatever the username.
        if (bearerTokenRequestMatcher.matches(request)) {
            return true;
        }
        if (trustResolver.isAnonymous(SecurityContextHolder.getContext().getAuthentication())) {
            return true;
        }

        if (StringUtils.isNotEmpty(username) && !ignoreURLForTfaLogin(request)) {
            log.debug("Checking two factor authentication for user '{}'", LogMaskingUtil.anonymizeEmail(username));

            HttpSession session = request.getSession(false);
            if (session == null) {
                log.warn("No active session for logged in user '{}'", LogMaskingUtil.anonymizeEmail(username));
                // The request URI is encoded into the login continue parameter, for example "/a/b"
                // becomes "/login?continue=%2Fa%2Fb"; "/secumails/inbox" is used only when the URI
                // is null.
                RedirectUtil.redirectToPage(request, response, Optional.ofNullable(request.getRequestURI())
                        .map(uri -> URLEncoder.encode(uri, StandardCharsets.UTF_8))
                        .map(uri -> "/login?continue=" + uri)
                        .orElse("/secumails/inbox"));
                return false;
            }

            if (!isSecuFormSubmission(session) && TfaUtil.isTfaSmsActivatedForLoggedinUser(configManager)) {
                // The user is loaded only once the cheaper session and configuration tests have
                // passed.
                IUser user = findUserByUsername.findUserByUsername(username);

                if (tfaLoginMustBeChecked(request, user, session)) {
                    String resRef = "/tfa-sms-login?continue=" + URLEncoder.encode(RequestUtil.getResourcePath(request, true, false), StandardCharsets.UTF_8);
                    // RequestUtil.getUrl turns the relative target into the URL handed to
                    // sendRedirect; returning false keeps the original handler from running.
                    response.sendRedirect(RequestUtil.getUrl(request, resRef));

                    return false;
                }
            }

        }

        return true;
    }

    private boolean tfaLoginMustBeChecked(HttpServletRequest request, IUser user, HttpSession session) {
        boolean ignoredUrl = ignoreURLForTfaLogin(request);
        boolean anonymousUser = SecurityUtil.isAnonymousUser(user);
        // An ignored path or an anonymous user never needs the check; otherwise it is needed
        // unless the session already records this user.
        return ignoredUrl || anonymousUser
                ? false
                : !tfaCheckedForCurrentPrincipal(session, user);
    }

    private static boolean tfaCheckedForCurrentPrincipal(HttpSession session, IUser user) {
        // Matching the stored UUID against the user means a session that recorded user "u1" still
        // forces the check for user "u2"; a null or non-String attribute also forces it.
        return session.getAttribute(SESSION_PARAM_TFA_LOGIN_CHECKED) instanceof String checkedUuid
            && checkedUuid.equals(user.getUuid());
    }
}
