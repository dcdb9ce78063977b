/*
 * A stand-in for Spring Cloud Kubernetes' leader election, whose module is not served for Boot 4
 * and whose Kubernetes API is a host these machines lack; it is not that module. Built only when
 * spring.cloud.kubernetes.leader.enabled is true, it hands the election to Spring Integration's
 * LockRegistryLeaderInitiator over an in-memory lock registry: the node that holds the lock leads,
 * and the initiator publishes OnGrantedEvent when it takes the lock and OnRevokedEvent when it lets
 * go of it, as the Kubernetes module does.
 */
package com.dravanix.stubs.kubernetes;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBooleanProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.support.leader.LockRegistryLeaderInitiator;
import org.springframework.integration.support.locks.DefaultLockRegistry;

@Configuration(proxyBeanMethods = false)
@ConditionalOnBooleanProperty("spring.cloud.kubernetes.leader.enabled")
public class KubernetesLeaderElectionStandIn {

    @Bean
    public LockRegistryLeaderInitiator leaderInitiator() {
        return new LockRegistryLeaderInitiator(new DefaultLockRegistry());
    }
}
