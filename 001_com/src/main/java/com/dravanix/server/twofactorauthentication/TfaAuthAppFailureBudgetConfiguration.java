/*
 * Spring bean wiring for TfaAuthAppFailureBudget. It takes its state from the Hazelcast map named
 * tfaAuthAppFailuresMap and is given a UTC system clock and a one-hour duration.
 */
package com.dravanix.server.twofactorauthentication;

import com.dravanix.tfa.domain.app.application.TfaAuthAppFailureBudget;
import com.hazelcast.core.HazelcastInstance;

import java.time.Clock;
import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the app-authentication failure budget.
 *
 */
@Configuration
public class TfaAuthAppFailureBudgetConfiguration {

    @Bean
    TfaAuthAppFailureBudget tfaAuthAppFailureBudget(HazelcastInstance hazelcastInstance) {
        return new TfaAuthAppFailureBudget(hazelcastInstance.getMap("tfaAuthAppFailuresMap"), Clock.systemUTC(),
            Duration.ofHours(1));
    }
}
