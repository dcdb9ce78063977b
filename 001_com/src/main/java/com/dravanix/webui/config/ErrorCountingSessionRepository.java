/*
 * A session store that counts its failures, by operation, in dravanix.session.repository.errors,
 * and passes them on.
 */
package com.dravanix.webui.config;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;

/**
 * S passes through unchanged, so this can wrap any indexed store, including the throttling one.
 */
public class ErrorCountingSessionRepository<S extends Session> implements FindByIndexNameSessionRepository<S> {

    private final FindByIndexNameSessionRepository<S> delegate;
    private final MeterRegistry meterRegistry;

    public ErrorCountingSessionRepository(FindByIndexNameSessionRepository<S> delegate, MeterRegistry meterRegistry) {
        this.delegate = delegate;
        this.meterRegistry = meterRegistry;
    }

    @Override
    public S createSession() {
        return counted("create", delegate::createSession);
    }

    @Override
    public void save(S session) {
        // The lambda returns null only so that void calls can use counted too.
        counted("save", () -> {
            delegate.save(session);
            return null;
        });
    }

    @Override
    public S findById(String id) {
        return counted("find", () -> delegate.findById(id));
    }

    @Override
    public void deleteById(String id) {
        counted("delete", () -> {
            delegate.deleteById(id);
            return null;
        });
    }

    @Override
    public Map<String, S> findByIndexNameAndIndexValue(String indexName, String indexValue) {
        return counted("findByIndex", () -> delegate.findByIndexNameAndIndexValue(indexName, indexValue));
    }

    /**
     * Only a RuntimeException is counted; successful calls record nothing, and Errors pass through
     * uncounted.
     */
    private <T> T counted(String operation, Supplier<T> call) {
        try {
            return call.get();
        } catch (RuntimeException e) {
            // For example, a failing findById adds one to the counter tagged operation=find; the
            // registry returns the same counter for the same name and tags.
            meterRegistry.counter("dravanix.session.repository.errors", "operation", operation).increment();
            // The original exception is rethrown, so callers see the same failure as without this
            // wrapper.
            throw e;
        }
    }
}
