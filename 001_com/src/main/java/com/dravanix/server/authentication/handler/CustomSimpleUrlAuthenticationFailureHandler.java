/*
 * Handles failed logins for both REST clients and the web UI login page, choosing the path by
 * whether the request is a REST call. REST failures are answered in place: a rate-limit failure
 * gets a 429 from LoginRateLimitRejection, a post-authentication failure lists its checks' errors,
 * and any other failure may register captcha and brute-force failures before a 401 carries the
 * errors as JSON in the Authorization-Errors header. Web UI failures are mapped to an error code
 * appended to the failure URL, and the browser is redirected there. Both paths read request
 * attributes set earlier in authentication (resolved username, captcha admission, auth app
 * accounting) to avoid counting a failure twice or asking for a captcha just solved.
 */
package com.dravanix.server.authentication.handler;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.authentication.AuthenticationIdentifierPolicy;
import com.dravanix.server.authentication.exception.aborting.CaptchaAuthenticationException;
import com.dravanix.server.authentication.exception.aborting.LoginRateLimitAuthenticationException;
import com.dravanix.server.authentication.exception.post.AuthAppAuthenticationException;
import com.dravanix.server.authentication.exception.post.PostAuthenticationCheckException;
import com.dravanix.server.authentication.exception.post.PostAuthenticationCheckException.AuthenticationErrorsEntry;
import com.dravanix.server.authentication.manager.ChainedAuthenticationManager;
import com.dravanix.server.authentication.post.PostAuthenticationCollectionException;
import com.dravanix.server.authentication.pre.CaptchaAuthenticationChecker;
import com.dravanix.server.manager.bruteforce.IBruteForceManager;
import com.dravanix.server.manager.captcha.ICaptchaManager;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.rest.RestUtil;
import com.dravanix.util.HeaderUtil;
import com.dravanix.util.HeaderUtil.AuthorizationError;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.webui.util.WebuiTools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Component("customAuthenticationFailureHandler")
@Log4j2
public class CustomSimpleUrlAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    /**
     * Web UI error codes, appended as is to customDefaultFailureUrl for the login page redirect.
     */
    public static final String WEBUI_AUTHENTICATION_ERROR_CODE = "1";
    public static final String WEBUI_BAD_CAPTCHA_ERROR_CODE = "2";
    public static final String WEBUI_LDAP_AUTHENTICATION_ERROR_CODE = "3";
    public static final String WEBUI_RATE_LIMIT_ERROR_CODE = "4";
    public static final String WEBUI_TOO_MANY_FAILED_ATTEMPTS_ERROR_CODE = "6";

    /**
     * One shared mapper serializes every error list written by this handler and by
     * LoginRateLimitRejection.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    private final ICaptchaManager captchaManager;

    private final IBruteForceManager bruteForceManager;
    private final ISecurityManager securityManager;
    /**
     * Kept apart from the superclass setting because the web UI redirect builds its target from
     * this value plus an error code.
     */
    private final String customDefaultFailureUrl;
    private final LoadConfigService loadConfigService;
    /**
     * Passed with the allowed paths to HeaderUtil whenever CORS headers are added to a failure
     * response.
     */
    private final boolean dravanixOwaOriginEnabled;

    public CustomSimpleUrlAuthenticationFailureHandler(ICaptchaManager captchaManager,
                                                       IBruteForceManager bruteForceManager,
                                                       @Qualifier("securityManager") ISecurityManager securityManager,
                                                       @Qualifier("defaultFailureUrl") String defaultFailureUrl,
                                                       LoadConfigService loadConfigService,
                                                       @Value("${dravanix.owa.origin.enabled}") boolean dravanixOwaOriginEnabled) {
        super(defaultFailureUrl);
        // With session creation off, the inherited saveException stores the exception only in an
        // already existing session.
        this.setAllowSessionCreation(false);
        this.captchaManager = captchaManager;
        this.bruteForceManager = bruteForceManager;
        this.securityManager = securityManager;
        this.customDefaultFailureUrl = defaultFailureUrl;
        this.loadConfigService = loadConfigService;
        this.dravanixOwaOriginEnabled = dravanixOwaOriginEnabled;
    }

    private String[] getDravanixOwaAllowPath() {
        // Read from configuration on each call, not cached in a field.
        return loadConfigService.loadValueStringArray("dravanix.owa.allow.path");
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException, ServletException {
        if (RestUtil.isRestCall(request)) {
            handleRestAuthFailure(request, response, exception);
        } else {
            handleWebUiAuthenticationFailure(request, response, exception);
        }
    }

    private void handleRestAuthFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException {
        // Type patterns are tried in order; any failure that is neither rate limiting nor a
        // post-authentication collection falls to the default branch, which counts failures.
        switch (exception) {
            case LoginRateLimitAuthenticationException e -> {
                HeaderUtil.addAccessControlAllowHeader(request, response, dravanixOwaOriginEnabled, getDravanixOwaAllowPath());
                LoginRateLimitRejection.writeRestResponse(response, e, JSON_MAPPER);
            }
            case PostAuthenticationCollectionException e -> {
                // A captcha-admitted request that failed for another reason than an incorrect
                // verification code gets its solved captcha back for the next attempt.
                if (request.getAttribute(CaptchaAuthenticationChecker.ADMITTED_BY_CAPTCHA) instanceof String captchaToken
                        && !AuthAppAuthenticationException.anyIncorrectCode(e.getExceptions())) {
                    captchaManager.returnSolvedCaptcha(captchaToken);
                }
                // No captcha or brute-force failure is registered on this branch; only the checks'
                // own errors are reported.
                handlePostAuthenticationException(request, response, e);
            }
            // Calls the overload that also takes the User-Agent, which is needed to skip counting
            // for the Outlook Add-in.
            default -> handleRestAuthFailure(request, response, request.getHeader("User-Agent"), exception);
        }
    }

    /**
     * Handles a failure exception thrown by post authentication checks.
     *
     * @param request                           the http request
     * @param response                          the http response
     * @param postAuthenticationCollectionException the exception thrown by post authentication checkers
     * @return a string representation of the error (JSON string)
     */
    protected String handlePostAuthenticationException(HttpServletRequest request, HttpServletResponse response,
                                                       PostAuthenticationCollectionException postAuthenticationCollectionException) {
        // Each failed check contributes one entry; with no checks the header carries an empty JSON
        // list rather than WRONG_CREDENTIALS.
        return responseUnauthorized(request, response,
                postAuthenticationCollectionException.getExceptions().stream()
                        .map(PostAuthenticationCheckException::convertToErrorsEntry)
                        .toList()
        );
    }

    private void handleRestAuthFailure(HttpServletRequest request, HttpServletResponse response, String userAgent, AuthenticationException exception) {
        List<AuthenticationErrorsEntry> errors = restAuthenticationErrors(request, userAgent, exception);
        // No specific error: report wrong credentials
        if (errors.isEmpty()) {
            // For example, an Outlook Add-in failure or an already accounted auth app failure
            // yields an empty list and so just this one entry.
            errors.add(new AuthenticationErrorsEntry(AuthorizationError.WRONG_CREDENTIALS));
        }
        responseUnauthorized(request, response, errors);
    }

    /**
     * Builds the error entries returned to REST (auth app) clients on a login failure.
     *
     * @param request   the request being evaluated by Spring security
     * @param userAgent the {@code User-Agent} from which the request was sent
     * @param exception the exception thrown by the authentication process
     * @return the errors to send to the client; empty when none should be set
     */
    private List<AuthenticationErrorsEntry> restAuthenticationErrors(HttpServletRequest request, String userAgent, AuthenticationException exception) {
        // Mutable because the caller adds WRONG_CREDENTIALS when nothing is added here.
        List<AuthenticationErrorsEntry> errors = new ArrayList<>();

        // failures from the Outlook Add-in are not counted
        if (WebuiTools.isOutlookAddIn(userAgent)) {
            return errors;
        }
        // the auth app call already counted this failure, so don't count it twice
        if (request.getAttribute(ChainedAuthenticationManager.AUTH_APP_FAILURE_ACCOUNTED) != null) {
            return errors;
        }

        String username = resolveFailedUsername(request);
        // Registered before the null check, so the captcha manager is also told of failures with
        // no usable username.
        captchaManager.registerFailedAuthentication(username);
        if (username == null) {
            return errors;
        }
        // A request that just passed a captcha is not told again that a captcha is required.
        boolean admittedByCaptcha = request.getAttribute(CaptchaAuthenticationChecker.ADMITTED_BY_CAPTCHA) != null;
        if (!admittedByCaptcha && captchaManager.isCaptchaRequired(username)) {
            errors.add(new AuthenticationErrorsEntry(AuthorizationError.CAPTCHA_REQUIRED));
        }
        // Both entries can be returned, CAPTCHA_REQUIRED first and then TOO_MANY_FAILED_ATTEMPTS.
        if (registerFailureAnsweredOnThePassword(exception, username)) {
            errors.add(new AuthenticationErrorsEntry(AuthorizationError.TOO_MANY_FAILED_ATTEMPTS));
        }

        return errors;
    }

    /**
     * Returns the trimmed username that failed authentication: the resolved username set on
     * the request if present, else the form's {@code username} parameter unless it is too long.
     *
     * @param request the request being evaluated by Spring security
     * @return the username, or {@code null} if there is none
     */
    private String resolveFailedUsername(HttpServletRequest request) {
        // The username set on the request earlier in authentication takes precedence over the form
        // value; blank becomes null.
        if (request.getAttribute("com.dravanix.server.authentication.resolvedUsername") instanceof String resolved) {
            return StringUtils.trimToNull(resolved);
        }
        String username = StringUtils.trimToNull(request.getParameter("username"));
        // An over-length form username is treated as absent, so no per-user counters are touched
        // for it.
        return AuthenticationIdentifierPolicy.isTooLong(username) ? null : username;
    }

    /**
     * Whether the request has no resolved username and carries an over-length
     * {@code username} form parameter.
     */
    private static boolean isOverlongFormIdentifier(HttpServletRequest request) {
        // Mirrors resolveFailedUsername, telling a null caused by length apart from a missing
        // parameter.
        return !(request.getAttribute("com.dravanix.server.authentication.resolvedUsername") instanceof String)
                && AuthenticationIdentifierPolicy.isTooLong(
                StringUtils.trimToNull(request.getParameter("username")));
    }

    /**
     * Sets the 401 status, the CORS headers and the {@code Authorization-Errors} header,
     * and returns the errors as JSON.
     */
    private String responseUnauthorized(HttpServletRequest request, HttpServletResponse response, List<AuthenticationErrorsEntry> errors) {
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        HeaderUtil.addAccessControlAllowHeader(request, response, dravanixOwaOriginEnabled, getDravanixOwaAllowPath());

        // put the auth errors in response
        String authorizationErrors = JSON_MAPPER.writeValueAsString(errors);
        // Appended with addHeader, so a header of the same name set earlier is kept alongside.
        response.addHeader("Authorization-Errors", authorizationErrors);
        // The JSON is returned so handlePostAuthenticationException can return it to its callers.
        return authorizationErrors;
    }

    private boolean registerFailureAnsweredOnThePassword(AuthenticationException exception, String username) {
        // Counts a brute-force failure unless a captcha exemption was spent or the
        // failure is a captcha failure.
        if (!captchaManager.takeCaptchaExemption(username) && !(exception instanceof CaptchaAuthenticationException)) {
            // The brute-force manager's answer becomes the too-many-failed-attempts flag for both
            // REST and web UI callers.
            return bruteForceManager.registerAnsweredFailure(username);
        }
        return false;
    }

    //Saves the original exception if present and redirect to the application login page with the corresponding error code
    private void handleWebUiAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException {
        // Computed before the redirect because it may register captcha and brute-force failures as
        // a side effect.
        String errorCode = webUiErrorCode(request, exception);

        saveException(request, exception);
        // The code is concatenated directly, so the configured URL must end where the code value
        // belongs.
        this.getRedirectStrategy().sendRedirect(request, response, customDefaultFailureUrl + errorCode);
    }

    /**
     * Decides the webui login error code for a login failure.
     *
     * @param request   the request being evaluated by Spring security
     * @param exception the exception thrown by the authentication process
     * @return the {@code errCode} value for the login redirect
     */
    private String webUiErrorCode(HttpServletRequest request, AuthenticationException exception) {
        // the rate limit has its own error code
        if (exception instanceof LoginRateLimitAuthenticationException) {
            // Rate-limited attempts register no failures and skip every later check.
            return WEBUI_RATE_LIMIT_ERROR_CODE;
        }

        String username = resolveFailedUsername(request);
        // Set when the auth app call already counted this failure, so nothing is registered again
        // here.
        boolean authAppFailureAccounted = request.getAttribute(ChainedAuthenticationManager.AUTH_APP_FAILURE_ACCOUNTED) != null;
        boolean incorrectCode = exception instanceof PostAuthenticationCollectionException e
                && AuthAppAuthenticationException.anyIncorrectCode(e.getExceptions());
        // An incorrect code inside a post-authentication collection is handled as an auth app
        // failure too.
        if (exception instanceof AuthAppAuthenticationException || incorrectCode || authAppFailureAccounted) {
            // auth app failures register nothing here
            return username != null && captchaManager.isCaptchaRequired(username)
                    ? WEBUI_BAD_CAPTCHA_ERROR_CODE
                    : WEBUI_AUTHENTICATION_ERROR_CODE;
        }

        // An over-length form username is reported as invalid credentials without
        // registering a failure.
        if (isOverlongFormIdentifier(request)) {
            // Checked after the auth app case, so an auth app failure with an over-length username
            // still gets the captcha check above.
            return WEBUI_AUTHENTICATION_ERROR_CODE;
        }

        // Called even when the username is null, as in the REST path.
        captchaManager.registerFailedAuthentication(username);

        // Check if a brute force failure must be registered
        boolean tooManyFailedAttemptsExceeded = username != null && registerFailureAnsweredOnThePassword(exception, username);
        boolean captchaRequired = username != null && captchaManager.isCaptchaRequired(username);

        if (captchaRequired) {
            // The username is logged only in anonymized form and the User-Agent only after
            // sanitizing.
            log.info("Captcha is required for user '{}' on ({})", LogMaskingUtil.anonymizeEmail(username), HeaderUtil.sanitizeUserAgent(request.getHeader("User-Agent")));
            return WEBUI_BAD_CAPTCHA_ERROR_CODE;
        } else if (tooManyFailedAttemptsExceeded) {
            return WEBUI_TOO_MANY_FAILED_ATTEMPTS_ERROR_CODE;
        } else if (username != null && securityManager.isLDAPUser(username)) {
            return WEBUI_LDAP_AUTHENTICATION_ERROR_CODE;
        }

        return WEBUI_AUTHENTICATION_ERROR_CODE;
    }
}
