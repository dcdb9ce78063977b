/*
 * The chain of the SecuForm portal (SECUFORM_PORTAL_ORDER), the forms a visitor fills in without
 * an account: open to everyone, with the main chain's anonymous authentication, the CSRF token of
 * the shared repository, the dynamic CSP and the HTTPS redirect. Built after the login app's
 * chain.
 */
package com.dravanix.security.config;

import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.csrf.HttpMultiChannelCsrfTokenRepository;
import com.dravanix.server.security.domain.config.infrastructure.ApplyingConfigLogger;
import com.dravanix.server.security.domain.http.infrastructure.HttpsConfigurer;

import lombok.extern.log4j.Log4j2;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Log4j2
@Configuration(value = SecuformPortalSecurityConfiguration.NAME, proxyBeanMethods = false)
@DependsOn(DefaultSecurityConfiguration.SECUFORM_PORTAL_DEPENDENCY)
public class SecuformPortalSecurityConfiguration implements HttpsConfigurer, ApplyingConfigLogger {

    public static final String NAME = "secuformPortalSecurityConfiguration";

    @Bean
    @Order(DefaultSecurityConfiguration.SECUFORM_PORTAL_ORDER)
    public SecurityFilterChain secuformPortalSecurityFilterChain(HttpSecurity http, SecurityHeadersConfigurer securityHeadersConfigurer,
                                                                 HttpMultiChannelCsrfTokenRepository tokenRepository,
                                                                 IUserRepository userRepository) throws Exception {
        logApplyingConfig(log, NAME);
        http.securityMatchers(matchers -> matchers.requestMatchers("/secuform/portal/**"))
                .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
                .csrf(csrf -> csrf.csrfTokenRepository(tokenRepository).csrfTokenRequestHandler(SecuauthSecurityConfiguration.eagerTokenRequestHandler()));
        DefaultSecurityConfiguration.configureAnonymousAuthentication(http, userRepository);
        securityHeadersConfigurer.configureHeadersWithDynamicCspWithoutInlineScripts(http);
        configureHttps(http);
        return http.build();
    }
}
