/*
 * Publishes this pod's leadership state as a Micrometer gauge. The gauge reads
 * LeaderElectionService each time it is sampled, so its value follows grant and revoke events
 * without this class pushing any updates.
 */
package com.dravanix.server.kubernetes;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Exposes whether this pod is the current leader as a gauge.
 * Registered only when election is enabled — in single-node mode this pod is always the leader,
 * a constant metric would add nothing.
 */
@Component
@RequiredArgsConstructor
public class LeaderElectionMetrics implements MeterBinder {
    final static String LEADER = "dravanix.leader.election.leader";

    private final LeaderElectionService leaderElectionService;

    @Override
    public void bindTo(MeterRegistry meterRegistry) {
        // When election is off, no gauge is registered at all, rather than one that would always
        // read 1.
        if (!leaderElectionService.isElectionEnabled()) {
            return;
        }
        // The function maps the boolean to 1.0 or 0.0, so these are the only values the gauge can
        // report.
        Gauge.builder(LEADER, leaderElectionService, service -> service.isLeader() ? 1.0 : 0.0)
                .description("1 while this pod holds leadership and runs the scheduled jobs, otherwise 0")
                .register(meterRegistry);
    }
}
