/*
 * Turns the login chain's outcomes into Spring Security's authentication events on the
 * application event bus: a refused provider or a wrong authenticator code becomes the failure
 * event that matches the exception, so listeners see every failed login.
 */
package com.dravanix.server.authentication.config;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;

@Configuration(proxyBeanMethods = false)
public class AuthenticationEventConfiguration {

    @Bean
    public AuthenticationEventPublisher authenticationEventPublisher(final ApplicationEventPublisher applicationEventPublisher) {
        return new DefaultAuthenticationEventPublisher(applicationEventPublisher);
    }
}
