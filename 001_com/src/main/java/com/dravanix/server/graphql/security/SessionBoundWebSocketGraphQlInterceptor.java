/*
 * Guards GraphQL over WebSocket with a per-socket login check that is chosen at connection init
 * and stored in the socket's attributes. Each later operation reads that check back. Every
 * subscribe call runs it in full, and each delivered event runs it only when the last success is
 * older than the recheck interval. Two attributes carry the shared state: the check itself, and
 * the instant until which the last success is trusted. markValid writes that instant and
 * recentlyValidated reads it. A check holds only a token or a session id and reloads it on every
 * call, so a revoked token or an ended session takes effect on the next check.
 */
package com.dravanix.server.graphql.security;

import com.dravanix.server.oauth2.infrastructure.GrantAccountCheck;

import graphql.ExecutionResult;
import graphql.GraphQLError;
import graphql.GraphqlErrorBuilder;
import graphql.language.OperationDefinition;
import graphql.parser.InvalidSyntaxException;
import graphql.parser.Parser;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.log4j.Log4j2;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.graphql.execution.ErrorType;
import org.springframework.graphql.execution.SubscriptionPublisherException;
import org.springframework.graphql.server.WebGraphQlInterceptor;
import org.springframework.graphql.server.WebGraphQlRequest;
import org.springframework.graphql.server.WebGraphQlResponse;
import org.springframework.graphql.server.WebSocketGraphQlInterceptor;
import org.springframework.graphql.server.WebSocketGraphQlRequest;
import org.springframework.graphql.server.WebSocketSessionInfo;
import org.springframework.graphql.support.DefaultExecutionGraphQlResponse;
import org.springframework.http.HttpHeaders;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Ties the lifetime of a GraphQL WebSocket to the login that opened it, and re-checks that login before
 * it delivers events.
 * <p>
 * Only subscriptions are served: a query or a mutation on the socket is answered with an error.
 * <p>
 * The same socket serves both session cookie and OAuth2 bearer token logins. Which of the logins the
 * socket rides on is decided once, at connection initialization.
 */
@Log4j2
@Component
public class SessionBoundWebSocketGraphQlInterceptor implements WebSocketGraphQlInterceptor {

    /**
     * How long a successful login check is trusted before it is repeated for the next event.
     */
    static final Duration EVENT_RECHECK_INTERVAL = Duration.ofSeconds(30);

    /**
     * The attribute key is prefixed with the class name so it cannot collide with other keys in
     * the socket's attribute map.
     */
    private static final String LOGIN_CHECK_ATTRIBUTE =
        SessionBoundWebSocketGraphQlInterceptor.class.getName() + ".loginCheck";

    private static final String VALID_UNTIL_ATTRIBUTE =
        SessionBoundWebSocketGraphQlInterceptor.class.getName() + ".validUntil";

    /**
     * Matched case-insensitively and including the space, so a bare Authorization value of Bearer
     * with no token does not match.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    private final SessionRepository<? extends Session> sessionRepository;

    private final OAuth2AuthorizationService authorizationService;

    private final GrantAccountCheck grantAccountCheck;

    /**
     * The prefix sessionIdsFromCookies looks for is this name followed by =, which is SESSION=
     * when the property is unset.
     */
    private final String sessionCookieName;

    /**
     * The package-private constructor accepts any clock, so the recheck window can be driven by a
     * fixed clock.
     */
    private final Clock clock;

    @Autowired
    public SessionBoundWebSocketGraphQlInterceptor(final SessionRepository<? extends Session> sessionRepository,
        final OAuth2AuthorizationService authorizationService, final GrantAccountCheck grantAccountCheck,
        @Value("${server.servlet.session.cookie.name:SESSION}") final String sessionCookieName) {
        this(sessionRepository, authorizationService, grantAccountCheck, sessionCookieName, Clock.systemUTC());
    }

    SessionBoundWebSocketGraphQlInterceptor(final SessionRepository<? extends Session> sessionRepository,
        final OAuth2AuthorizationService authorizationService, final GrantAccountCheck grantAccountCheck,
        final String sessionCookieName, final Clock clock) {
        this.sessionRepository = sessionRepository;
        this.authorizationService = authorizationService;
        this.grantAccountCheck = grantAccountCheck;
        this.sessionCookieName = sessionCookieName;
        this.clock = clock;
    }

    @Override
    public Mono<Object> handleConnectionInitialization(final WebSocketSessionInfo sessionInfo,
        final Map<String, Object> connectionInitPayload) {
        // singleOptional turns a missing principal into Optional.empty instead of an empty Mono,
        // so such a socket still reaches resolveLoginCheck. There both branches require a present
        // principal, so it is refused.
        return sessionInfo.getPrincipal().map(Principal::getName).singleOptional().flatMap(name -> {
            final var loginCheck = resolveLoginCheck(sessionInfo.getHeaders(), name);
            if (loginCheck.isEmpty()) {
                log.info("Refusing GraphQL WebSocket [{}]: no live login matching the handshake",
                    sessionInfo.getId());
                return Mono.error(new AccessDeniedException("GraphQL WebSocket requires a live login"));
            }
            sessionInfo.getAttributes().put(LOGIN_CHECK_ATTRIBUTE, loginCheck.get());
            markValid(sessionInfo);
            // Completing empty accepts the connection without adding a payload to the
            // acknowledgement.
            return Mono.<Object>empty();
        });
    }

    @Override
    public Mono<WebGraphQlResponse> intercept(final WebGraphQlRequest request,
        final WebGraphQlInterceptor.Chain chain) {
        // Plain HTTP GraphQL requests are not affected by this interceptor.
        if (!(request instanceof WebSocketGraphQlRequest webSocketRequest)) {
            return chain.next(request);
        }
        if (!isSubscription(request)) {
            return Mono.just(errorResponse(request, GraphqlErrorBuilder.newError()
                .errorType(ErrorType.BAD_REQUEST)
                .message("Only subscriptions are served over the GraphQL WebSocket").build()));
        }
        final var sessionInfo = webSocketRequest.getSessionInfo();
        // A new subscription always runs the full check, even inside the trust window, which only
        // shortens checks for events.
        if (!stillValid(sessionInfo)) {
            log.info("Rejecting operation on GraphQL WebSocket [{}]: login no longer valid", sessionInfo.getId());
            return Mono.just(errorResponse(request, unauthorizedError()));
        }
        markValid(sessionInfo);
        // Only a Publisher result, meaning a subscription stream, is wrapped; any other data is
        // returned unchanged.
        return chain.next(request).map(response -> response.getData() instanceof Publisher
            ? response.transform(builder -> builder.data(
            recheckingEachEvent(sessionInfo, (Publisher<ExecutionResult>) response.getData())))
            : response);
    }

    /**
     * Checks the login again before delivered events, instead of only once at the subscription call:
     * an event that arrives after the login is gone ends the subscription with an error. Skipped while the
     * login was proven within {@link #EVENT_RECHECK_INTERVAL} already.
     */
    private Flux<ExecutionResult> recheckingEachEvent(final WebSocketSessionInfo sessionInfo,
        final Publisher<ExecutionResult> events) {
        // concatMap delivers events in order and holds each one until its check completes, so no
        // event overtakes a pending check.
        return Flux.from(events).concatMap(result -> {
            // Example: a success at t=0s trusts the login until t=30s. An event at t=10s passes
            // straight through, while an event at t=31s triggers a repository or token lookup.
            if (recentlyValidated(sessionInfo)) {
                return Mono.just(result);
            }
            // The check may block on the session repository or the authorization service, so it
            // runs on the bounded elastic scheduler and not on the event thread.
            return Mono.fromCallable(() -> stillValid(sessionInfo))
                .subscribeOn(Schedulers.boundedElastic())
                .onErrorMap(e -> new SubscriptionPublisherException(List.of(loginCheckFailedError()), e))
                .flatMap(valid -> {
                    if (Boolean.TRUE.equals(valid)) {
                        markValid(sessionInfo);
                        return Mono.just(result);
                    }
                    log.info("Ending subscription on GraphQL WebSocket [{}]: login no longer valid",
                        sessionInfo.getId());
                    return Mono.error(new SubscriptionPublisherException(List.of(unauthorizedError()), null));
                });
        });
    }

    private boolean recentlyValidated(final WebSocketSessionInfo sessionInfo) {
        final var validUntil = (Instant) sessionInfo.getAttributes().get(VALID_UNTIL_ATTRIBUTE);
        // isBefore is strict, so an event at exactly the stored instant is checked again.
        return validUntil != null && clock.instant().isBefore(validUntil);
    }

    private boolean stillValid(final WebSocketSessionInfo sessionInfo) {
        // A socket with no stored check counts as not logged in.
        final var loginCheck = (LoginCheck) sessionInfo.getAttributes().get(LOGIN_CHECK_ATTRIBUTE);
        return loginCheck != null && loginCheck.stillValid();
    }

    private void markValid(final WebSocketSessionInfo sessionInfo) {
        // Each success moves the window forward from the current time instead of from the previous
        // expiry.
        sessionInfo.getAttributes().put(VALID_UNTIL_ATTRIBUTE, clock.instant().plus(EVENT_RECHECK_INTERVAL));
    }

    /**
     * The login backing the socket: the bearer token sent with the handshake or the session
     * cookie it carried. At least one must still be good.
     */
    private Optional<LoginCheck> resolveLoginCheck(final HttpHeaders handshakeHeaders,
        final Optional<String> handshakePrincipal) {
        // Only the first Authorization header of the handshake is considered.
        final var authorization = handshakeHeaders.getFirst(HttpHeaders.AUTHORIZATION);
        if (authorization != null && authorization.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            // Example: for "bearer  abc ", substring after the seven-character prefix gives " abc
            // " and trim gives abc.
            final var token = authorization.substring(BEARER_PREFIX.length()).trim();
            // The lambda captures only the token string, so every later call looks the token up
            // again and sees revocation or expiry.
            final LoginCheck bearerLoginCheck = () -> isActiveAccessTokenOf(token, handshakePrincipal);
            if (bearerLoginCheck.stillValid()) {
                return Optional.of(bearerLoginCheck);
            }
            // A bad bearer token is not enough to refuse a socket riding a live session cookie.
        }
        // Only the first cookie whose session still exists is used. If its principal does not
        // match, the result is empty even when a later cookie would have matched.
        return sessionIdsFromCookies(handshakeHeaders)
            .map(sessionRepository::findById)
            .filter(Objects::nonNull)
            .findFirst()
            .filter(session -> handshakePrincipal.isPresent()
                && handshakePrincipal.equals(authenticatedName(session)))
            .map(Session::getId)
            .map(sessionId -> {
                final LoginCheck sessionLoginCheck = () -> sessionHasPrincipal(sessionId, handshakePrincipal);
                return sessionLoginCheck;
            });
    }

    private static Optional<String> authenticatedName(final Session session) {
        // Empty when the security context attribute is missing, is not a SecurityContext, or holds
        // no authentication.
        return session.getAttribute("SPRING_SECURITY_CONTEXT") instanceof SecurityContext context
            && context.getAuthentication() != null
            ? Optional.of(context.getAuthentication().getName())
            : Optional.empty();
    }

    /**
     * Session ids read straight off the {@code Cookie} header of the handshake.
     */
    private Stream<String> sessionIdsFromCookies(final HttpHeaders handshakeHeaders) {
        final var cookiePrefix = sessionCookieName + "=";
        // Example: a header "theme=dark; SESSION=x" splits into two cookies and only the second
        // matches. The prefix includes =, so a cookie named SESSIONX is never taken.
        return handshakeHeaders.getOrEmpty(HttpHeaders.COOKIE).stream()
            .flatMap(cookieHeader -> Arrays.stream(cookieHeader.split(";")))
            .map(String::trim)
            .filter(cookie -> cookie.startsWith(cookiePrefix))
            .map(cookie -> base64Decode(cookie.substring(cookiePrefix.length())))
            .flatMap(Optional::stream);
    }

    /**
     * The session cookie value is the session id, base 64 encoded. A value that does not decode
     * is simply no login here.
     */
    private static Optional<String> base64Decode(final String cookieValue) {
        try {
            // This uses the standard Base64 alphabet. Input that does not decode throws
            // IllegalArgumentException, and that cookie is then skipped.
            return Optional.of(new String(Base64.getDecoder().decode(cookieValue), StandardCharsets.UTF_8));
        } catch (final IllegalArgumentException undecodable) {
            return Optional.empty();
        }
    }

    private boolean sessionHasPrincipal(final String sessionId, final Optional<String> expectedPrincipal) {
        final var session = sessionRepository.findById(sessionId);
        // A session that no longer exists in the repository fails the check.
        return session != null && expectedPrincipal.equals(authenticatedName(session));
    }

    private boolean isActiveAccessTokenOf(final String token, final Optional<String> expectedPrincipal) {
        final var authorization =
            authorizationService.findByToken(token, OAuth2TokenType.ACCESS_TOKEN);
        // The token fails if it is unknown, has no access token, is no longer active, or belongs
        // to a principal other than the one on the handshake.
        if (authorization == null
            || authorization.getAccessToken() == null
            || !authorization.getAccessToken().isActive()
            || expectedPrincipal.isEmpty()
            || !expectedPrincipal.get().equals(authorization.getPrincipalName())) {
            return false;
        }
        // Passing the token lookup is not enough on its own: any reason from the account check
        // refuses the login, and that reason is logged.
        final var refusal = grantAccountCheck.reasonToRefuse(authorization,
            authorization.getAccessToken().getToken());
        refusal.ifPresent(reason -> log.info("Bearer login on GraphQL WebSocket no longer valid after {}", reason));
        return refusal.isEmpty();
    }

    private static boolean isSubscription(final WebGraphQlRequest request) {
        final List<OperationDefinition> operations;
        try {
            // Only operation definitions are kept, so fragments in the document do not count. An
            // unparseable document is not a subscription.
            operations = Parser.parse(request.getDocument()).getDefinitionsOfType(OperationDefinition.class);
        } catch (final InvalidSyntaxException unparseable) {
            // A document that does not parse is not treated as a subscription.
            return false;
        }
        final var operationName = request.getOperationName();
        // A null or empty operation name addresses every operation in the document.
        final var addressed = operations.stream()
            .filter(operation -> operationName == null || operationName.isEmpty()
                || operationName.equals(operation.getName()))
            .toList();
        // Example: an unnamed request whose document holds a query and a subscription addresses
        // two operations and is rejected. A name that matches nothing addresses none and is also
        // rejected.
        return addressed.size() == 1
            && addressed.getFirst().getOperation() == OperationDefinition.Operation.SUBSCRIPTION;
    }

    private static WebGraphQlResponse errorResponse(final WebGraphQlRequest request, final GraphQLError error) {
        // The response carries only the error and no data, and it is built without calling the
        // rest of the chain.
        final var result = ExecutionResult.newExecutionResult().addError(error).build();
        return new WebGraphQlResponse(new DefaultExecutionGraphQlResponse(request.toExecutionInput(), result));
    }

    private static GraphQLError unauthorizedError() {
        return GraphqlErrorBuilder.newError()
            .errorType(ErrorType.UNAUTHORIZED)
            .message("Login is no longer valid")
            .build();
    }

    private static GraphQLError loginCheckFailedError() {
        return GraphqlErrorBuilder.newError()
            .errorType(ErrorType.INTERNAL_ERROR)
            .message("Login validity could not be checked")
            .build();
    }

    /**
     * Whether the login the socket was opened with is still in effect.
     */
    @FunctionalInterface
    private interface LoginCheck {

        boolean stillValid();

    }

}
