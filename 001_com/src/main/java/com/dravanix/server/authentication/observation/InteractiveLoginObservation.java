/*
 * Puts the logins a person makes (form and Basic logins) under Micrometer observation: the
 * authentication manager handed in is wrapped so each attempt is timed and counted with its
 * outcome in the observation registry.
 */
package com.dravanix.server.authentication.observation;

import io.micrometer.observation.ObservationRegistry;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ObservationAuthenticationManager;
import org.springframework.stereotype.Component;

@Component
public class InteractiveLoginObservation {

    private final ObservationRegistry observationRegistry;

    public InteractiveLoginObservation(ObjectProvider<ObservationRegistry> observationRegistry) {
        this.observationRegistry = observationRegistry.getIfAvailable(() -> ObservationRegistry.NOOP);
    }

    public AuthenticationManager observe(AuthenticationManager authenticationManager) {
        return observationRegistry.isNoop()
                ? authenticationManager
                : new ObservationAuthenticationManager(observationRegistry, authenticationManager);
    }
}
