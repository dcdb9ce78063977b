/*
 * Sets up a security filter chain for actuator endpoints and, when enabled, an in-memory store for
 * recorded HTTP exchanges. The chain matches every actuator endpoint except shutdown and permits
 * all requests. It creates sessions only when required and applies headers without unsafe-inline.
 * It runs at order 11, after lower-numbered chains such as administration at 5. The DependsOn
 * annotation makes the static resources configuration bean initialise first.
 */
package com.dravanix.security.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.security.domain.config.infrastructure.ApplyingConfigLogger;
import com.dravanix.server.security.domain.http.infrastructure.HttpsConfigurer;

import lombok.extern.log4j.Log4j2;

import org.springframework.boot.actuate.context.ShutdownEndpoint;
import org.springframework.boot.actuate.web.exchanges.HttpExchangeRepository;
import org.springframework.boot.actuate.web.exchanges.InMemoryHttpExchangeRepository;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.security.autoconfigure.actuate.web.servlet.EndpointRequest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

@Configuration(value = ActuatorSecurityConfiguration.NAME, proxyBeanMethods = false)
@DependsOn({"staticResourcesSecurityConfiguration"})
@Log4j2
public class ActuatorSecurityConfiguration implements HttpsConfigurer, ApplyingConfigLogger {

    public static final String NAME = "actuatorSecurityConfiguration";

    @Order(11)
    @Bean
    public SecurityFilterChain actuatorSecurityFilterChain(HttpSecurity http,
            SecurityHeadersConfigurer securityHeadersConfigurer) throws Exception {
        logApplyingConfig(log, NAME);

        // Shutdown is excluded, so its requests do not match this chain and are left to any other
        // chain that matches them.
        http.securityMatcher(EndpointRequest.toAnyEndpoint()
                        .excluding(ShutdownEndpoint.class))
                .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED));

        securityHeadersConfigurer.configureHeadersWithoutUnsafeInline(http);
        // This calls the empty override below, so no HTTPS requirement is added to this chain.
        configureHttps(http);

        return http.build();
    }

    // The bean exists only when the property is exactly "true"; otherwise no exchange repository
    // is registered by this class.
    @ConditionalOnProperty(prefix = "dravanix.debug.actuator.httptrace", name = "enabled", havingValue = "true")
    @Bean
    HttpExchangeRepository httpTraceRepository(LoadConfigService loadConfigService) {
        // The capacity is read once at bean creation, and the in-memory repository keeps only that
        // many of the most recent exchanges, dropping older ones.
        int capacity = loadConfigService.loadValueIntPrimitive("dravanix.debug.actuator.httptrace.capacity");
        InMemoryHttpExchangeRepository repository = new InMemoryHttpExchangeRepository();
        repository.setCapacity(capacity);
        return repository;
    }

    @Override
    public void configureHttps(HttpSecurity http) {
        // HTTPS is intentionally not enforced for actuator endpoints
    }
}
