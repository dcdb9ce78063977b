/*
 * Runs every UsageStatisticsContributor once the application is ready and then again INTERVAL
 * after each run ends, on a virtual thread of its own, so the usage gauges read fresh statistics
 * instead of NaN. A contributor that fails is logged and its gauges keep their last values; the
 * others still run. close() stops the scheduler.
 */
package com.dravanix.reporting.domain.usagestatistics.infrastructure;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Log4j2
@Component
public class UsageStatisticsRefresher implements AutoCloseable {

    static final Duration INTERVAL = Duration.ofMinutes(15);

    private final List<UsageStatisticsContributor> contributors;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            Thread.ofVirtual().name("dravanix-vt-usage-statistics-", 0).factory());

    public UsageStatisticsRefresher(List<UsageStatisticsContributor> contributors) {
        this.contributors = contributors;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        scheduler.scheduleWithFixedDelay(this::refresh, 0, INTERVAL.toSeconds(), TimeUnit.SECONDS);
    }

    private void refresh() {
        for (UsageStatisticsContributor contributor : contributors) {
            try {
                contributor.contribute();
            } catch (RuntimeException e) {
                log.warn("Usage statistics of {} could not be computed", contributor.name(), e);
            }
        }
    }

    @Override
    public void close() {
        scheduler.shutdownNow();
    }
}
