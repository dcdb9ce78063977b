/*
 * The JDBC session store, writing a session's last access time at most once per throttle
 * interval: a request that only touches the session then writes nothing. Any other change to the
 * session is written as before.
 */
package com.dravanix.webui.config;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.session.jdbc.JdbcIndexedSessionRepository;

/**
 * Wraps the JDBC store so that every session it hands out is a ThrottledSession, and unwraps each
 * one again before the store saves it.
 */
public class AccessTimeThrottlingJdbcSessionRepository
        implements FindByIndexNameSessionRepository<AccessTimeThrottlingJdbcSessionRepository.ThrottledSession> {

    /**
     * Typed by the session interface, as the store's own session class is not public.
     */
    private final FindByIndexNameSessionRepository<Session> repository;
    /**
     * The minimum gap between two stored access times, for example 60 seconds.
     */
    private final Duration throttle;

    /**
     * The cast below cannot be checked at run time, so the compiler warning is silenced here.
     */
    @SuppressWarnings("unchecked")
    public AccessTimeThrottlingJdbcSessionRepository(JdbcIndexedSessionRepository repository, Duration throttle) {
        // Java rejects a direct cast between two different parameterizations, so the cast passes
        // through the wildcard type; it holds because save only ever hands back sessions this
        // store created.
        this.repository = (FindByIndexNameSessionRepository<Session>) (FindByIndexNameSessionRepository<?>) repository;
        this.throttle = throttle;
    }

    @Override
    public ThrottledSession createSession() {
        // Wrapped so that later access time updates go through the throttle.
        return new ThrottledSession(repository.createSession());
    }

    @Override
    public void save(ThrottledSession session) {
        // The store's save expects its own session class, so it gets the delegate and not the
        // wrapper.
        repository.save(session.delegate);
    }

    @Override
    public ThrottledSession findById(String id) {
        Session session = repository.findById(id);
        // A null from the store stays null instead of being wrapped.
        return session == null ? null : new ThrottledSession(session);
    }

    @Override
    public void deleteById(String id) {
        repository.deleteById(id);
    }

    @Override
    public Map<String, ThrottledSession> findByIndexNameAndIndexValue(String indexName, String indexValue) {
        // Keeps the store's keys and wraps each value; the keys are already unique, so toMap meets
        // no duplicates.
        return repository.findByIndexNameAndIndexValue(indexName, indexValue).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ThrottledSession(entry.getValue())));
    }

    /**
     * A stored session whose access time moves on only once the throttle interval has passed.
     */
    public final class ThrottledSession implements Session {

        /**
         * All session state lives here, so a fresh wrapper per lookup loses nothing.
         */
        private final Session delegate;

        private ThrottledSession(Session delegate) {
            this.delegate = delegate;
        }

        @Override
        public void setLastAccessedTime(Instant lastAccessedTime) {
            // With a 60 second throttle and a stored time of 10:00:00, 10:00:30 is before 10:01:00
            // and is dropped, while 10:01:00 is written; an earlier time than the stored one is
            // dropped even with a zero throttle.
            if (!lastAccessedTime.isBefore(delegate.getLastAccessedTime().plus(throttle))) {
                delegate.setLastAccessedTime(lastAccessedTime);
            }
        }

        @Override
        public String getId() {
            return delegate.getId();
        }

        @Override
        public String changeSessionId() {
            // getId reads the delegate, so it returns the new id after this call.
            return delegate.changeSessionId();
        }

        @Override
        public <T> T getAttribute(String attributeName) {
            return delegate.getAttribute(attributeName);
        }

        @Override
        public Set<String> getAttributeNames() {
            return delegate.getAttributeNames();
        }

        @Override
        public void setAttribute(String attributeName, Object attributeValue) {
            delegate.setAttribute(attributeName, attributeValue);
        }

        @Override
        public void removeAttribute(String attributeName) {
            delegate.removeAttribute(attributeName);
        }

        @Override
        public Instant getCreationTime() {
            return delegate.getCreationTime();
        }

        @Override
        public Instant getLastAccessedTime() {
            return delegate.getLastAccessedTime();
        }

        @Override
        public void setMaxInactiveInterval(Duration interval) {
            delegate.setMaxInactiveInterval(interval);
        }

        @Override
        public Duration getMaxInactiveInterval() {
            return delegate.getMaxInactiveInterval();
        }

        @Override
        public boolean isExpired() {
            // Expiry counts from the stored access time, so a session can be judged expired up to
            // one throttle interval early.
            return delegate.isExpired();
        }
    }
}
