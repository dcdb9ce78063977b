/*
 * The chain of the login app's pages (SECUAUTH_ORDER): the login, sign-up, password reset,
 * SecuPass and TFA pages that the SecuAuth Vue app serves. They are open to everyone, get the CSRF
 * token from the shared multi-channel repository the login posts are checked against, the
 * anonymous authentication of the main chain, the dynamic CSP and the HTTPS redirect. Built after
 * the SSO chain, as the order constants of DefaultSecurityConfiguration say.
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
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;

@Log4j2
@Configuration(value = SecuauthSecurityConfiguration.NAME, proxyBeanMethods = false)
@DependsOn(DefaultSecurityConfiguration.SECUAUTH_DEPENDENCY)
public class SecuauthSecurityConfiguration implements HttpsConfigurer, ApplyingConfigLogger {

    public static final String NAME = "secuauthSecurityConfiguration";

    static final String[] SECUAUTH_PATHS = {"/secuauth", "/secuauth/**", "/login", "/login-success", "/logout",
            "/delivery-signup", "/dataroom-signup", "/request-reset-password", "/unlock-account", "/reset-password",
            "/reset-password-failure", "/set-secupass", "/set-secupass-success", "/create-secupass",
            "/create-secupass-success", "/change-secupass", "/change-secupass-success", "/release-deliveries",
            "/tfa-sms-login"};

    @Bean
    @Order(DefaultSecurityConfiguration.SECUAUTH_ORDER)
    public SecurityFilterChain secuauthSecurityFilterChain(HttpSecurity http, SecurityHeadersConfigurer securityHeadersConfigurer,
                                                           HttpMultiChannelCsrfTokenRepository tokenRepository,
                                                           IUserRepository userRepository) throws Exception {
        logApplyingConfig(log, NAME);
        http.securityMatchers(matchers -> matchers.requestMatchers(SECUAUTH_PATHS))
                .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
                .csrf(csrf -> csrf.csrfTokenRepository(tokenRepository).csrfTokenRequestHandler(eagerTokenRequestHandler()));
        DefaultSecurityConfiguration.configureAnonymousAuthentication(http, userRepository);
        securityHeadersConfigurer.configureHeadersWithDynamicCspWithoutInlineScripts(http);
        configureHttps(http);
        return http.build();
    }

    /**
     * Loads the token on every request of the chain (no request attribute to defer it behind), so
     * the entry page's answer carries it as the anticsrfattr header and cookie.
     */
    static CsrfTokenRequestAttributeHandler eagerTokenRequestHandler() {
        var requestHandler = new CsrfTokenRequestAttributeHandler();
        requestHandler.setCsrfRequestAttributeName(null);
        return requestHandler;
    }
}
