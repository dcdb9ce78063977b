/*
 * Base of the Quartz jobs of the server. It answers whether a run is skipped, which happens while
 * the job is not enabled, and waits a random jitter of up to maxJitterSeconds before a run, so
 * that jobs firing at the same moment on several servers do not all start at once.
 */
package com.dravanix.server.cron;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.log4j.Log4j2;

import org.springframework.scheduling.quartz.QuartzJobBean;

@Log4j2
public abstract class AbstractCronBeanBase extends QuartzJobBean {

    private final int maxJitterSeconds;

    /**
     * A job without jitter: its runs start as soon as they fire.
     */
    protected AbstractCronBeanBase() {
        this(0);
    }

    protected AbstractCronBeanBase(int maxJitterSeconds) {
        if (maxJitterSeconds < 0) {
            throw new IllegalArgumentException("The maximum jitter must not be negative: " + maxJitterSeconds);
        }
        this.maxJitterSeconds = maxJitterSeconds;
    }

    /**
     * Enabled unless a job overrides this with its own switch, read anew for every run.
     */
    public boolean isEnabled() {
        return true;
    }

    protected boolean skipRun() {
        if (!isEnabled()) {
            log.debug("Cron job [{}] is not enabled, skipping this run", getClass().getSimpleName());
            return true;
        }
        return false;
    }

    /**
     * Sleeps a random time between zero and maxJitterSeconds seconds (whole milliseconds).
     */
    protected void applyJitter() throws InterruptedException {
        if (maxJitterSeconds == 0) {
            return;
        }
        var jitter = Duration.ofMillis(ThreadLocalRandom.current().nextLong(maxJitterSeconds * 1000L + 1));
        log.debug("Cron job [{}] waits {} ms before it runs", getClass().getSimpleName(), jitter.toMillis());
        Thread.sleep(jitter);
    }
}
