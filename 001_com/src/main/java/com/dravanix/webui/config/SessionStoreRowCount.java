/*
 * The number of sessions in the JDBC session store, counted at a fixed interval and published as
 * the gauge dravanix.session.store.rows.
 */
package com.dravanix.webui.config;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.log4j.Log4j2;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * start is called once after construction, and close stops the counting.
 */
@Log4j2
public class SessionStoreRowCount implements AutoCloseable {

    private final JdbcTemplate jdbcTemplate;
    private final ScheduledExecutorService executorService;
    private final Duration interval;
    private final AtomicLong rows;

    public SessionStoreRowCount(JdbcTemplate jdbcTemplate, MeterRegistry meterRegistry, ScheduledExecutorService executorService,
                                Duration interval) {
        this.jdbcTemplate = jdbcTemplate;
        this.executorService = executorService;
        this.interval = interval;
        // Micrometer holds only a weak reference to the gauged object, so this field keeps the
        // gauge alive.
        this.rows = meterRegistry.gauge("dravanix.session.store.rows", new AtomicLong());
    }

    public void start() {
        // The first count runs at once, then each run starts one interval after the last one
        // finishes; the interval is cut to whole seconds, so it must be at least one second.
        executorService.scheduleWithFixedDelay(this::count, 0, interval.toSeconds(), TimeUnit.SECONDS);
    }

    private void count() {
        try {
            Long count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM SPRING_SESSION", Long.class);
            // A null result counts as zero sessions.
            rows.set(count == null ? 0 : count);
        } catch (RuntimeException e) {
            // Catching the exception keeps later runs scheduled, and the gauge keeps its last
            // value.
            log.warn("Could not count the stored sessions: {}", e.getMessage());
        }
    }

    @Override
    public void close() {
        // The executor handed in is shut down, including any other tasks on it, and a running
        // count is interrupted.
        executorService.shutdownNow();
    }
}
