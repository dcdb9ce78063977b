/*
 * Bounds how many reports are built at the same time. A build that finds no free permit is refused
 * at once with a ReportBuildBusyException, which the web UI shows as a busy message.
 */
package com.dravanix.server.manager.report;

import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class ReportBuildGuard {

    private static final int MAX_CONCURRENT_BUILDS = 2;

    private final Semaphore permits = new Semaphore(MAX_CONCURRENT_BUILDS);

    public <T> T withPermit(Supplier<T> build) {
        if (!permits.tryAcquire()) {
            throw new ReportBuildBusyException("Another report is being generated");
        }
        try {
            return build.get();
        } finally {
            permits.release();
        }
    }
}
