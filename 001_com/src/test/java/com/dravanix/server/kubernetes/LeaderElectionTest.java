package com.dravanix.server.kubernetes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dravanix.stubs.kubernetes.KubernetesLeaderElectionStandIn;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.integration.support.leader.LockRegistryLeaderInitiator;

/**
 * The leader election beans as the program joins them: with the switch on, the stand-in's
 * initiator grants this node leadership and the gauge reads 1; with it off, no initiator is built
 * and the node counts as leader for every task.
 */
class LeaderElectionTest {

    private final ApplicationContextRunner contextRunner = new ApplicationContextRunner()
            .withUserConfiguration(KubernetesLeaderElectionStandIn.class, LeaderElectionService.class, LeaderElectionMetrics.class);

    @Test
    void withTheSwitchOnTheNodeIsGrantedLeadership() {
        contextRunner.withPropertyValues("spring.cloud.kubernetes.leader.enabled=true").run(context -> {
            SimpleMeterRegistry registry = new SimpleMeterRegistry();
            context.getBean(LeaderElectionMetrics.class).bindTo(registry);
            await().atMost(Duration.ofSeconds(10))
                    .until(() -> registry.get(LeaderElectionMetrics.LEADER).gauge().value() == 1.0);
        });
    }

    @Test
    void withTheSwitchOffTheNodeRunsEveryTask() {
        contextRunner.run(context -> {
            assertThat(context).doesNotHaveBean(LockRegistryLeaderInitiator.class);
            assertThat(context.getBean(LeaderElectionService.class).isLeader()).isTrue();
        });
    }
}
