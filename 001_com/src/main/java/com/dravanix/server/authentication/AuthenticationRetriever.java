/*
 * Resolves the uuid of the user behind an HTTP request or an Authentication. For a request, the
 * Spring Session backed HttpSession is asked first, through the session extractors in ascending
 * order(); the request-level extractors run only when that path yields nothing. Both extractor
 * lists and the anonymous uuid start empty and are filled once by retrieveAnonymousUsersUuid on
 * ApplicationReadyEvent, using the ApplicationContext stored by setApplicationContext. Before that
 * event every request lookup returns empty.
 */
package com.dravanix.server.authentication;

import com.dravanix.authentication.IUserUuidExtractor;
import com.dravanix.authentication.IUserUuidSessionExtractor;
import com.dravanix.model.IUser;
import com.dravanix.server.model.UserDetailsWrapper;
import com.dravanix.server.persistence.user.IUserRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.event.EventListener;
import org.springframework.security.core.Authentication;
import org.springframework.session.Session;
import org.springframework.session.web.http.SessionRepositoryFilter;
import org.springframework.stereotype.Component;

/**
 * Retrieves the authenticated user's uuid for the request. Authentication details are resolved
 * from the current session, through the {@link IUserUuidSessionExtractor}s, with a fallback to
 * the {@link IUserUuidExtractor}s. If a session exists but none of the session extractors yields
 * a uuid, the uuid of the "anonymousUser" is returned.
 *
 */
@Component
public class AuthenticationRetriever implements IAuthenticationRetriever, ApplicationContextAware {

    private ApplicationContext applicationContext;

    /**
     * Holds whatever the repository returned for "anonymousUser"; while null, the session fallback
     * yields empty.
     */
    private final AtomicReference<String> anonymousUserUuid = new AtomicReference<>();

    /**
     * Filled once at the ready event, sorted by order(); empty before then.
     */
    private final List<IUserUuidSessionExtractor> userUuidSessionExtractors = new CopyOnWriteArrayList<>();
    /**
     * Filled at the ready event in the order getBeansOfType returns, without sorting.
     */
    private final List<IUserUuidExtractor> userUuidExtractors = new CopyOnWriteArrayList<>();

    @Override
    public Optional<String> retrieveAuthenticatedUserUuid(HttpServletRequest request) {
        // Optional.of throws NullPointerException for a null request.
        return retrieveAuthenticatedUserUuid(Optional.of(request));
    }

    @Override
    public Optional<String> retrieveAuthenticatedUserUuid() {
        // Empty when the calling thread has no servlet request bound, and the result is then empty
        // too.
        return retrieveAuthenticatedUserUuid(retrieveCurrentRequest());
    }

    private Optional<String> retrieveAuthenticatedUserUuid(Optional<HttpServletRequest> request) {
        // The session path falls back to the anonymous uuid whenever a session exists. The request
        // extractors are therefore reached only when there is no usable session or the anonymous
        // uuid is unknown.
        return request.flatMap(currentRequest -> retrieveAuthenticatedUserUuidFromSession(currentRequest)
                .or(() -> getUserUuidFromExtractors(currentRequest)));
    }

    private Optional<String> getUserUuidFromExtractors(HttpServletRequest request) {
        if (userUuidExtractors.isEmpty()) {
            return Optional.empty();
        }
        // The first extractor that yields a uuid wins; later ones are not called.
        for (IUserUuidExtractor userUuidExtractor : userUuidExtractors) {
            var userUuid = userUuidExtractor.extractUserUuidFromRequest(request);
            if (userUuid.isPresent()) {
                return userUuid;
            }
        }
        return Optional.empty();
    }

    /**
     * Protected so a subclass can supply the request instead of reading the thread-bound one.
     */
    protected Optional<HttpServletRequest> retrieveCurrentRequest() {
        return CurrentRequest.retrieveCurrentRequest();
    }

    private Optional<String> retrieveAuthenticatedUserUuidFromSession(HttpServletRequest request) {
        if (request != null) {
            var session = retrieveCurrentSession(request);
            if (session.isPresent()) {
                return retrieveAuthenticatedUserUuidFromSessionExtractors(request, session.get());
            }
        }
        return Optional.empty();
    }

    @NotNull
    private Optional<String> retrieveAuthenticatedUserUuidFromSessionExtractors(HttpServletRequest request, HttpSession session) {
        var backedSession = new HttpSessionBackedSession(request, session);
        // The stream is lazy, so extractors after the first hit are never invoked. findFirst wraps
        // the hit in a second Optional, which orElseGet unwraps or replaces with the anonymous
        // uuid.
        return userUuidSessionExtractors.stream()
                .map(extractor -> extractor.extractUserUuidFromSession(backedSession))
                .filter(Optional::isPresent)
                .findFirst()
                .orElseGet(() -> Optional.ofNullable(anonymousUserUuid.get()));
    }

    @EventListener
    void retrieveAnonymousUsersUuid(@SuppressWarnings("unused") ApplicationReadyEvent event) {
        // Beans are looked up here rather than injected, at a point where the whole context is
        // ready.
        var userRepository = applicationContext.getBean(IUserRepository.class);
        anonymousUserUuid.set(userRepository.findUuidByUsername("anonymousUser"));

        var extractors = new ArrayList<>(applicationContext.getBeansOfType(IUserUuidSessionExtractor.class).values());
        // Lower order values are consulted first.
        extractors.sort(Comparator.comparingInt(IUserUuidSessionExtractor::order));
        userUuidSessionExtractors.addAll(extractors);

        userUuidExtractors.addAll(applicationContext.getBeansOfType(IUserUuidExtractor.class).values());
    }

    private Optional<HttpSession> retrieveCurrentSession(HttpServletRequest request) {
        // Only requests that passed through Spring Session's SessionRepositoryFilter carry this
        // attribute; without it no session is read.
        if (request.getAttribute(SessionRepositoryFilter.SESSION_REPOSITORY_ATTR) == null) {
            return Optional.empty();
        }
        // getSession(false) never creates a session; null becomes empty.
        return Optional.ofNullable(request.getSession(false));
    }

    @Override
    public Optional<String> retrieveAuthenticatedUserUuid(Authentication auth) {
        var userUuid = Optional.<String>empty();
        // Unauthenticated tokens yield empty whatever their principal; a null auth throws
        // NullPointerException here.
        if (auth.isAuthenticated()) {
            var principal = auth.getPrincipal();
            // A wrapper is unwrapped first so that its inner details go through the same checks.
            if (principal instanceof UserDetailsWrapper userDetailsWrapper) {
                principal = userDetailsWrapper.getUserDetails();
            }

            // UserPrincipal is checked before IUser; any other principal type yields empty.
            if (principal instanceof UserPrincipal userPrincipal) {
                userUuid = Optional.of(userPrincipal.getUserUuid());
            } else if (principal instanceof IUser user) {
                userUuid = Optional.of(user.getUuid());
            }
        }
        return userUuid;
    }

    /** Adapts an {@link HttpSession} to the {@link Session} abstraction used by session extractors. */
    private static final class HttpSessionBackedSession implements Session {

        private final HttpServletRequest request;
        private final HttpSession session;

        private HttpSessionBackedSession(HttpServletRequest request, HttpSession session) {
            this.request = request;
            this.session = session;
        }

        @Override
        public String getId() {
            return session.getId();
        }

        @Override
        public String changeSessionId() {
            // HttpSession cannot change its own id, so the owning request's changeSessionId is
            // used.
            return request.changeSessionId();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getAttribute(String name) {
            return (T) session.getAttribute(name);
        }

        @Override
        public Set<String> getAttributeNames() {
            // A snapshot of the names at call time; later attribute changes are not reflected.
            return Set.copyOf(Collections.list(session.getAttributeNames()));
        }

        @Override
        public void setAttribute(String name, Object value) {
            session.setAttribute(name, value);
        }

        @Override
        public void removeAttribute(String name) {
            session.removeAttribute(name);
        }

        @Override
        public Instant getCreationTime() {
            return Instant.ofEpochMilli(session.getCreationTime());
        }

        @Override
        public void setLastAccessedTime(Instant lastAccessedTime) {
            // HttpSession exposes no setter for last access, so this always throws.
            throw new UnsupportedOperationException(
                    "HttpSession does not support setting its last accessed time");
        }

        @Override
        public Instant getLastAccessedTime() {
            return Instant.ofEpochMilli(session.getLastAccessedTime());
        }

        @Override
        public void setMaxInactiveInterval(Duration interval) {
            // Seconds beyond the int range make toIntExact throw ArithmeticException; fractions of
            // a second are dropped, so 90.5 s becomes 90.
            session.setMaxInactiveInterval(Math.toIntExact(interval.toSeconds()));
        }

        @Override
        public Duration getMaxInactiveInterval() {
            return Duration.ofSeconds(session.getMaxInactiveInterval());
        }

        @Override
        public boolean isExpired() {
            var maxInactiveInterval = session.getMaxInactiveInterval();
            // A negative interval means the session never expires. Otherwise the session counts as
            // expired once last access plus the interval is at or before now: with last access T
            // and 1800 s, it is expired from T+1800 s on.
            return maxInactiveInterval >= 0
                    && !getLastAccessedTime().plusSeconds(maxInactiveInterval).isAfter(Instant.now());
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Spring sets this before the ready event fires, and the event listener relies on it.
        this.applicationContext = applicationContext;
    }
}
