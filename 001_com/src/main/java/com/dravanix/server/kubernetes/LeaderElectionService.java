/*
 * Tracks whether this instance holds leadership, updated by Spring Integration grant and revoke
 * events and read by code that decides whether to run leader-only work. The enabled flag is fixed
 * at construction. When it is false, the events are ignored and isLeader always answers true.
 */
package com.dravanix.server.kubernetes;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.integration.leader.event.OnGrantedEvent;
import org.springframework.integration.leader.event.OnRevokedEvent;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class LeaderElectionService {
    private final boolean electionEnabled;
    /**
     * This is atomic because the event listeners write it while other threads, such as the metrics
     * gauge, read it. It starts false and stays false until a grant arrives.
     */
    private final AtomicBoolean leader = new AtomicBoolean(false);

    public LeaderElectionService(
        @Value("${spring.cloud.kubernetes.leader.enabled:false}") boolean electionEnabled
    ) {
        this.electionEnabled = electionEnabled;
        if (electionEnabled) {
            log.info("Leader election enabled");
        } else {
            log.info("Leader election disabled (spring.cloud.kubernetes.leader.enabled=false). Running all tasks on this node.");
        }
    }

    public boolean isElectionEnabled() {
        return electionEnabled;
    }

    /**
     * While election is enabled, the answer turns false again as soon as a revoke event arrives.
     */
    public boolean isLeader() {
        // If leader election is disabled, always treat this instance as the leader
        return !electionEnabled || leader.get();
    }

    @EventListener
    public void onGranted(OnGrantedEvent event) {
        if (!electionEnabled) {
            return;
        }
        leader.set(true);
        log.info("Leadership granted for role='{}'", event.getRole());
    }

    @EventListener
    public void onRevoked(OnRevokedEvent event) {
        if (!electionEnabled) {
            return;
        }
        leader.set(false);
        log.info("Leadership revoked for role='{}'", event.getRole());
    }
}
