/*
 * Declares two Spring Security filter chains for requests that need no login: static web UI
 * resources and public pages. Each chain scopes itself to its paths through configurePublicChain,
 * which permits every request and turns off session-bound and login features, and then delegates
 * headers to SecurityHeadersConfigurer. Static resources get embeddable headers and never create
 * sessions. Public pages get the dynamic CSP without inline scripts and never create a session
 * themselves. The configuration depends on the bean "secumailsDownloadSecurityConfiguration",
 * which Spring creates before this one.
 */
package com.dravanix.security.config;

import com.dravanix.server.security.domain.config.infrastructure.ApplyingConfigLogger;
import com.dravanix.util.Stages;
import com.dravanix.webui.config.WebUiConfiguration;

import java.util.Collection;
import java.util.stream.Stream;

import lombok.extern.log4j.Log4j2;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Security configuration for static resources and public pages.
 * Both chains permit every request without security context, request cache, anonymous authentication, CSRF,
 * CORS or login, and set their own security headers.
 */
@Log4j2
@Configuration(value = StaticResourcesSecurityConfiguration.NAME, proxyBeanMethods = false)
@DependsOn({ "secumailsDownloadSecurityConfiguration" })
public class StaticResourcesSecurityConfiguration implements ApplyingConfigLogger {

    // Used as the bean name and in the applying-config log line.
    public static final String NAME = "staticResourcesSecurityConfiguration";

    @Bean
    @Order(10)
    public SecurityFilterChain staticResourcesSecurityFilterChain(HttpSecurity http, SecurityHeadersConfigurer securityHeadersConfigurer) {
        // Logs which configuration is being applied, using the configuration's name.
        logApplyingConfig(log, NAME);

        // STATELESS: Spring Security neither creates nor uses an HTTP session for these resources.
        configurePublicChain(http, WebUiConfiguration.STATIC_RESOURCES, SessionCreationPolicy.STATELESS);
        // Headers are set after the matchers and access rules, on the same HttpSecurity that
        // build() turns into the chain.
        securityHeadersConfigurer.configureHeadersForEmbeddableStaticResources(http);

        return http.build();
    }

    @Bean
    @Order(10)
    public SecurityFilterChain publicPagesSecurityFilterChain(HttpSecurity http, SecurityHeadersConfigurer securityHeadersConfigurer) throws Exception {
        // Logs under the same configuration name as the static resources chain.
        logApplyingConfig(log, NAME);

        // The OpenAPI paths are only public in testing stages.
        Stream<String> openApiWhitelist = Stages.isTesting() ? DefaultSecurityConfiguration.OPENAPI_WHITELIST.stream() : Stream.empty();
        // NEVER means Spring Security does not create a session here but may use one that already
        // exists.
        configurePublicChain(
            http,
            Stream
                .concat(DefaultSecurityConfiguration.PUBLIC_PAGE_PATHS.stream(), openApiWhitelist)
                .toList(),
            SessionCreationPolicy.NEVER
        );
        // Reads the PIP and Product Help settings while the chain is configured.
        securityHeadersConfigurer.configureHeadersWithDynamicCspWithoutInlineScripts(http);

        return http.build();
    }

    private static void configurePublicChain(HttpSecurity http, Collection<String> paths, SessionCreationPolicy sessionCreationPolicy) {
        // securityMatchers limits the chain to these paths; requests outside them go to other
        // chains. Disabling the security context, request cache and anonymous authentication means
        // no Authentication is stored or created for these requests.
        http
            .securityMatchers(matchers -> matchers.requestMatchers(paths.toArray(String[]::new)))
            .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
            .sessionManagement(session -> session.sessionCreationPolicy(sessionCreationPolicy))
            .securityContext(AbstractHttpConfigurer::disable)
            .requestCache(AbstractHttpConfigurer::disable)
            .anonymous(AbstractHttpConfigurer::disable)
            .csrf(AbstractHttpConfigurer::disable)
            .cors(AbstractHttpConfigurer::disable)
            .formLogin(AbstractHttpConfigurer::disable)
            .httpBasic(AbstractHttpConfigurer::disable)
            .logout(AbstractHttpConfigurer::disable);
    }

}
