/*
 * Runs a login through four ordered stages: pre-authentication checkers, a chain of authentication
 * providers, credentials-validated handlers and post-authentication checkers, each taken from an
 * injected list in list order. authenticate is the entry point and the only place that audits
 * failures, while the stage methods throw to end the login. The provider stage stops at the first
 * non-null result. When no provider succeeds, it publishes one failure event per exception type
 * and throws an AuthenticationServiceException. Post-authentication failures are gathered and
 * thrown together, and a wrong authenticator-app code is always recorded as a failed login. A
 * login that passes every stage publishes a success event and clears its captcha count.
 */
package com.dravanix.server.authentication.manager;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.security.kerberos.KerberosAuthenticationToken;
import com.dravanix.server.authentication.AuthenticationIdentifierPolicy;
import com.dravanix.server.authentication.SlimSessionAuthentication;
import com.dravanix.server.authentication.audit.AuditLoginFailed;
import com.dravanix.server.authentication.audit.LoginFailureReason;
import com.dravanix.server.authentication.auth.DRAVANIXAuthenticationProvider;
import com.dravanix.server.authentication.credentials.CredentialsValidatedHandler;
import com.dravanix.server.authentication.details.DiagnosticWebAuthenticationDetails;
import com.dravanix.server.authentication.exception.aborting.LoginAbortingAuthenticationException;
import com.dravanix.server.authentication.exception.post.AuthAppAuthenticationException;
import com.dravanix.server.authentication.exception.post.PostAuthenticationCheckException;
import com.dravanix.server.authentication.post.PostAuthenticationChecker;
import com.dravanix.server.authentication.post.PostAuthenticationCollectionException;
import com.dravanix.server.authentication.pre.PreAuthenticationChecker;
import com.dravanix.server.manager.captcha.ICaptchaManager;
import com.dravanix.server.model.User;
import com.dravanix.server.oauth2.infrastructure.Oauth2UserAuthenticationToken;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.server.security.domain.auth.infrastructure.AuthenticationFailedException;
import com.dravanix.server.security.domain.saml.infrastructure.SAMLException;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.webui.util.WebuiTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.map.HashedMap;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Component
@NullMarked
@Log4j2
@RequiredArgsConstructor
public class ChainedAuthenticationManager implements AuthenticationManager {

  /**
   * Fixed message for the over-long identifier rejection in authenticate; the submitted identifier
   * is never put into it.
   */
  private static final String INVALID_CREDENTIALS = "Invalid authentication credentials";

  /** Request attribute set once an incorrect authenticator-app code has been recorded as a failure. */
  public static final String AUTH_APP_FAILURE_ACCOUNTED =
      ChainedAuthenticationManager.class.getName() + ".authAppFailureAccounted";

  /**
   * Read for the dravanix.ldap.multiple.users.skip.fallback flag, which decides whether a non-unique
   * LDAP result is recorded or rethrown.
   */
  private final LoadConfigService loadConfigService;

  /**
   * Run in list order before any provider is asked; the first checker that throws ends the login.
   */
  @Lazy private final List<PreAuthenticationChecker> preAuthenticationCheckers;

  /**
   * Tried in list order. A provider's position is the zero-based chain index in debug logs and the
   * one-based number in the failure summary.
   */
  @Lazy private final List<DRAVANIXAuthenticationProvider> authenticationProviders;

  /**
   * Run only after a provider returned a result; checkers flagged interactive are skipped for
   * system-managed users and bearer tokens.
   */
  @Lazy private final List<PostAuthenticationChecker> postAuthenticationCheckers;

  /**
   * Receives one failure event per distinct exception type when no provider succeeds, plus an
   * event for a wrong authenticator-app code, and the success event of a login.
   */
  private final AuthenticationEventPublisher applicationEventPublisher;

  private final ICaptchaManager captchaManager;

  /**
   * Notified after the provider stage succeeds and before post checks; their runtime failures are
   * only logged.
   */
  @Lazy private final List<CredentialsValidatedHandler> credentialsValidatedHandlers;

  private final AuditLoginFailed auditLoginFailed;

  protected void doPreAuthentication(final Authentication authentication)
      throws AuthenticationException {
    // Checkers return nothing, so a checker that returns normally passes the authentication on to
    // the next one; only a thrown AuthenticationException stops the loop.
    for (PreAuthenticationChecker checker : preAuthenticationCheckers) {
      String simpleName = checker.getClass().getSimpleName();
      try {
        log.debug("Trying to check pre authentication using provider [{}]", simpleName);
        checker.checkAuthentication(authentication);
      } catch (AuthenticationException ae) {
        log.warn(
            "Pre Authentication of [{}] failed using provider [{}]",
            getPrincipalName(authentication),
            simpleName);
        // Rethrown unchanged, so authenticate audits it with the reason derived from this
        // exception.
        throw ae;
      }
    }
  }

  /**
   * A provider that does not support the token class is skipped without any record, and a provider
   * returning null is not a failure either. If every supporting provider returns null, or none
   * supports the token, the exception map stays empty and an AuthenticationServiceException
   * without a cause is thrown.
   */
  protected Authentication doAuthentication(final Authentication authentication)
      throws AuthenticationException {
    final var principalName = getPrincipalName(authentication);

    Authentication responseAuthentication = null;
    final var exceptionChain = new StringBuilder();
    // Keyed by exception class, so a later failure of the same type replaces an earlier one. For
    // example, two providers throwing BadCredentialsException leave only the second.
    final Map<Class<? extends Exception>, AuthenticationException> linkedAuthenticationExceptions =
        new HashedMap<>();

    // providers are tried in order until one returns an authentication; aborting exceptions end
    // the flow immediately
    for (int i = 0; i < authenticationProviders.size(); i++) {
      var provider = authenticationProviders.get(i);
      String simpleName = provider.getClass().getSimpleName();

      if (provider.supports(authentication.getClass())) {
        try {
          log.debug(
              "Trying to authenticate using provider [{}] at chain index [{}]", simpleName, i);
          responseAuthentication = provider.authenticate(authentication);
          if (responseAuthentication != null) {
            log.debug(
                "Authentication of [{}] was successful using authentication provider [{}] at chain index [{}]",
                getPrincipalName(responseAuthentication),
                simpleName,
                i);
            // Leaving here also leaves any failures recorded from earlier providers unpublished.
            break;
          }
        } catch (LoginAbortingAuthenticationException | SAMLException e) {
          log.warn(
              "Authentication of [{}] was aborted using provider [{}] at chain index [{}]",
              principalName,
              simpleName,
              i);
          // Rethrown at once, so later providers are never tried and the failures collected so far
          // are not published.
          throw e;
        } catch (AuthenticationException ex) {
          log.debug(
              "Authentication of [{}] failed using provider [{}] at chain index [{}] with exception",
              principalName,
              simpleName,
              i,
              ex);
          // Builds the one-based summary used in the final message; failures from providers A and
          // C at index 0 and 2 give "1: A; 3: C; ".
          exceptionChain.append(i + 1).append(": ").append(simpleName).append("; ");
          // UsernameNotFound is downgraded to BadCredentials
          AuthenticationException toStore =
              (ex instanceof UsernameNotFoundException)
                  ? new BadCredentialsException(ex.getMessage())
                  : ex;
          // A downgraded UsernameNotFoundException shares the BadCredentialsException key, so it
          // can replace, or be replaced by, a genuine bad-credentials failure.
          linkedAuthenticationExceptions.put(toStore.getClass(), toStore);
        } catch (IncorrectResultSizeDataAccessException ex) {
          // With the flag set, the non-unique result is recorded and the chain moves on to the
          // next provider. Otherwise the data-access exception escapes, and because it is not an
          // AuthenticationException, authenticate does not audit it.
          if (loadConfigService.loadValueBooleanPrimitive("dravanix.ldap.multiple.users.skip.fallback")) {
            log.warn(
                "Authentication of {} failed using {} at chain index [{}] - probably the result of the LDAP query is not unique - {}",
                getPrincipalName(authentication),
                simpleName,
                i,
                ex.getMessage());
            // Stored under the data-access exception's class but wrapped as an
            // AuthenticationFailedException, so it takes part in event publishing and in choosing
            // the cause.
            linkedAuthenticationExceptions.put(
                ex.getClass(),
                new AuthenticationFailedException("LDAP Query delivered non-unique result !", ex));

          } else {
            throw ex;
          }
        }
      }
    }

    if (responseAuthentication == null) {
      final String message =
          "None of the providers could authenticate [%s]: %s"
              .formatted(principalName, exceptionChain);

      // Remote address, user agent and log identifier come from the request details and fall back
      // to placeholders when the details are of another type.
      log.warn(
          "{} RemoteAddress:{}; UserAgent:{}; User:{}",
          message,
          getRemoteAddress(authentication),
          getUserAgent(authentication),
          getUserLogIdentifier(authentication));

      // Publish all received exception to the Application
      // Exceptions for the same type will override each other, thus only "one Exception type" of
      // same exception will be caught
      linkedAuthenticationExceptions.forEach(
          (exceptionType, exception) ->
              applicationEventPublisher.publishAuthenticationFailure(exception, authentication));

      // Create and throw the default one "AuthenticationServiceException" which prevents the
      // execution of post authentication events.
      var decisiveFailure = decisiveFailure(linkedAuthenticationExceptions);
      // The cause, when present, is the failure picked by decisiveFailure; the provider summary is
      // carried only in the message.
      if (decisiveFailure != null) {
        throw new AuthenticationServiceException(message, decisiveFailure);
      }
      throw new AuthenticationServiceException(message);
    }

    return responseAuthentication;
  }

  /**
   * The submitted token is used for captcha counting, while the checkers see the provider result.
   */
  protected void doPostAuthentication(
      Authentication submitted, final Authentication authentication)
      throws AuthenticationException {
    final List<PostAuthenticationCheckException> postAuthenticationExceptions = new ArrayList<>();
    final var principalName = getPrincipalName(authentication);

    try {
      // The finally block records a wrong authenticator-app code even when a checker aborts the
      // login, using the exceptions gathered up to that point.
      runPostAuthenticationCheckers(authentication, principalName, postAuthenticationExceptions);
    } finally {
      registerIncorrectAuthAppCode(submitted, authentication, postAuthenticationExceptions);
    }

    // Reached only when no checker aborted; all collected check failures are thrown together, not
    // just the first.
    if (!postAuthenticationExceptions.isEmpty()) {
      log.warn(
          "Post Authentication of [{}] failed because of these exceptions: {}",
          principalName,
          postAuthenticationExceptions.stream()
              .map(e -> e.getClass().getSimpleName())
              .collect(Collectors.joining(", ")));

      throw new PostAuthenticationCollectionException(postAuthenticationExceptions);
    }
  }

  private void runPostAuthenticationCheckers(
      Authentication authentication,
      String principalName,
      List<PostAuthenticationCheckException> postAuthenticationExceptions) {
    // Both flags are computed once from the provider result, not from the submitted token.
    final var systemManagedUser = isSystemManagedUser(authentication);
    final var bearerTokenAuthentication = authentication instanceof Oauth2UserAuthenticationToken;
    for (PostAuthenticationChecker checker : postAuthenticationCheckers) {
      String simpleName = checker.getClass().getSimpleName();

      // Skip interactive checkers for system-managed / bearer-token (M2M) users
      if ((systemManagedUser || bearerTokenAuthentication) && checker.isInteractive()) {
        log.debug(
            "Skipping interactive post-auth checker [{}] for {} authentication",
            simpleName,
            bearerTokenAuthentication ? "bearer-token" : "system-managed");
        continue;
      }

      // Non-interactive checkers still run for system-managed and bearer-token authentications.
      try {
        log.debug("Trying to post authenticate using provider [{}]", simpleName);
        checker.checkAuthentication(authentication);
      } catch (PostAuthenticationCheckException e) {
        // Collected rather than thrown, so the remaining checkers still run.
        postAuthenticationExceptions.add(e);
      } catch (LoginAbortingAuthenticationException e) {
        log.warn(
            "Post Authentication of [{}] failed because provider [{}] did not allow user access",
            principalName,
            simpleName);
        // Ends the loop at once: remaining checkers are skipped, and the exceptions collected so
        // far reach only the authenticator-app handling in the finally block.
        throw e;
      }
    }
  }

  /**
   * Records a wrong authenticator-app code as a failed authentication and marks the current
   * request accordingly. Failures from the Outlook add-in are not registered with the captcha
   * manager.
   */
  private void registerIncorrectAuthAppCode(
      final Authentication submitted,
      final Authentication authentication,
      final List<PostAuthenticationCheckException> postAuthenticationExceptions) {
    // Nothing is published, marked or counted unless at least one collected exception reports an
    // incorrect authenticator-app code.
    if (!AuthAppAuthenticationException.anyIncorrectCode(postAuthenticationExceptions)) {
      return;
    }
    // The failure event carries an unauthenticated token with the authenticated name and no
    // credentials, and its details are copied so listeners see the same request data.
    var failedToken =
        UsernamePasswordAuthenticationToken.unauthenticated(authentication.getName(), null);
    failedToken.setDetails(authentication.getDetails());
    applicationEventPublisher.publishAuthenticationFailure(
        new BadCredentialsException("Authenticator code verification failed"), failedToken);

    RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
    // Without a request bound to the current thread there is nothing to mark, and this step is
    // skipped.
    if (requestAttributes != null) {
      requestAttributes.setAttribute(AUTH_APP_FAILURE_ACCOUNTED, Boolean.TRUE, RequestAttributes.SCOPE_REQUEST);
    }

    // The captcha count uses the submitted name rather than the authenticated one; logins whose
    // details match the add-in user agent are not counted.
    if (!isOutlookAddIn(authentication.getDetails())) {
      captchaManager.registerFailedAuthentication(submitted.getName());
    }
  }

  private static boolean isOutlookAddIn(@Nullable final Object details) {
    // False for null details or details of any other type, so only
    // DiagnosticWebAuthenticationDetails can exempt a login from captcha counting.
    return details instanceof DiagnosticWebAuthenticationDetails diagnosticDetails
        && WebuiTools.isOutlookAddIn(diagnosticDetails.getSanitizedUserAgent());
  }

  /**
   * Fires once a credential-validating authentication has passed but before post-authentication
   * checks run. Failing handlers are logged and do not interrupt the login.
   */
  private void onCredentialsValidated(final Authentication authentication) {
    // Handlers receive the submitted token, not the provider result, and a failing handler does
    // not stop the next one from running.
    for (CredentialsValidatedHandler handler : credentialsValidatedHandlers) {
      try {
        handler.onCredentialsValidated(authentication);
      } catch (RuntimeException e) {
        log.warn("Credentials-validated handler [{}] failed", handler.getClass().getSimpleName(), e);
      }
    }
  }

  private boolean isSystemManagedUser(Authentication authentication) {
    final User userFromAuthentication = AuthenticationHelper.getUserFromAuthentication(authentication);
    // A missing user counts as not system-managed, so interactive checkers still run for it.
    return userFromAuthentication != null && userFromAuthentication.isSystemManagedUser();
  }

  @Override
  public Authentication authenticate(final Authentication authentication)
      throws AuthenticationException {
    // Reject form logins with over-long identifiers before they reach the providers.
    if (authentication instanceof UsernamePasswordAuthenticationToken
        && AuthenticationIdentifierPolicy.isTooLong(
            AuthenticationIdentifierPolicy.normalizeFormIdentifier(authentication.getName()))) {
      // The audit entry gets a null identifier, so the over-long value is never recorded.
      auditLoginFailed.loginFailed(null, LoginFailureReason.BAD_CREDENTIALS);
      throw new BadCredentialsException(INVALID_CREDENTIALS);
    }
    Authentication authenticated;
    try {
      // The order matters: pre checks can block a login before any provider is asked, and handlers
      // and post checks see only logins a provider accepted.
      doPreAuthentication(authentication);
      authenticated = doAuthentication(authentication);
      onCredentialsValidated(authentication);
      doPostAuthentication(authentication, authenticated);
    } catch (PostAuthenticationCollectionException e) {
      // post-authentication failures are not audited as failed logins
      throw e;
    } catch (AuthenticationException e) {
      // LoginFailureReason.of derives the reason from the exception; the identifier is null for
      // token types other than form and Kerberos logins.
      auditLoginFailed.loginFailed(loginIdentifier(authentication), LoginFailureReason.of(e));
      throw e;
    }
    // Bearer-token authentications are returned unchanged; all others are slimmed for the session.
    if (authenticated instanceof Oauth2UserAuthenticationToken) {
      return authenticated;
    }
    final Authentication slim = SlimSessionAuthentication.slim(authenticated);
    // Only logins publish their success (bearer tokens come on every request): listeners such as
    // the brute-force protection forget the failures counted before.
    applicationEventPublisher.publishAuthenticationSuccess(slim);
    // The captcha count is kept under the submitted name, as registerIncorrectAuthAppCode counts it.
    captchaManager.registerSuccessfulAuthentication(authentication.getName());
    return slim;
  }

  private static @Nullable String loginIdentifier(final Authentication authentication) {
    // Only form and Kerberos tokens give their name to the audit; every other token type yields
    // null.
    return (authentication instanceof UsernamePasswordAuthenticationToken
            || authentication instanceof KerberosAuthenticationToken)
        ? authentication.getName()
        : null;
  }

  private static @Nullable AuthenticationException decisiveFailure(
      final Map<Class<? extends Exception>, AuthenticationException> failures) {
    // Prefers the first failure that is not a BadCredentialsException, in the hashed map's
    // iteration order rather than provider order. For example, {BadCredentials, Disabled} yields
    // the Disabled failure, {BadCredentials} yields that one, and an empty map yields null.
    return failures.values().stream()
        .filter(failure -> !(failure instanceof BadCredentialsException))
        .findFirst()
        .orElseGet(() -> failures.values().stream().findFirst().orElse(null));
  }

  private String getPrincipalName(@Nullable final Authentication auth) {
    // The name is anonymized as an email before it reaches any log line; a null authentication
    // yields N/A.
    return auth == null ? "N/A" : LogMaskingUtil.anonymizeEmail(auth.getName());
  }

  private static String getRemoteAddress(final Authentication auth) {
    // Matches any WebAuthenticationDetails subtype; other or null details give N/A.
    return auth.getDetails() instanceof WebAuthenticationDetails details
        ? details.getRemoteAddress()
        : "N/A";
  }

  private static String getUserAgent(final Authentication auth) {
    // Only the diagnostic details carry a sanitized user agent; anything else is logged as
    // UNKNOWN.
    return auth.getDetails() instanceof DiagnosticWebAuthenticationDetails details
        ? details.getSanitizedUserAgent()
        : "UNKNOWN";
  }

  private static String getUserLogIdentifier(final Authentication auth) {
    return auth.getDetails() instanceof DiagnosticWebAuthenticationDetails details
        ? details.getUserLogIdentifier()
        : "N/A";
  }
}
