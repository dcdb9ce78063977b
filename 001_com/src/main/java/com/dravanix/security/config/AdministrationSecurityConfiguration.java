/*
 * Protects every path under /administration with a filter chain that admits only holders of the
 * ROLE_ADMIN authority. Unauthenticated requests are redirected to the login page, and
 * authenticated requests without the role go to a handler that records the denial through the
 * audit component. At order 5 this chain is consulted before higher-numbered chains such as the
 * actuator one. Headers use a dynamic CSP without inline scripts.
 */
package com.dravanix.security.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.security.entrypoint.RedirectLoginUrlAuthenticationEntryPoint;
import com.dravanix.server.security.audit.AuditAccessDenied;
import com.dravanix.server.security.audit.RecordingAccessDeniedHandler;
import com.dravanix.server.security.domain.config.infrastructure.ApplyingConfigLogger;
import com.dravanix.server.security.domain.http.infrastructure.HttpsConfigurer;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration(value = AdministrationSecurityConfiguration.NAME, proxyBeanMethods = false)
@Log4j2
public class AdministrationSecurityConfiguration implements HttpsConfigurer, ApplyingConfigLogger {
    public static final String NAME = "administrationSecurityConfiguration";

    /**
     * The same pattern scopes the chain and the authorization rule, so every request this chain
     * handles needs ROLE_ADMIN.
     */
    private static final String ADMINISTRATION_ANT_PATH = "/administration/**";

    private final LoadConfigService loadConfigService;
    /**
     * Injected by the "loginPageUrl" qualifier and appended to the base URL to form the redirect
     * target.
     */
    private final String loginPageUrl;
    private final AuditAccessDenied auditAccessDenied;

    public AdministrationSecurityConfiguration(LoadConfigService loadConfigService,
                                               @Qualifier("loginPageUrl") String loginPageUrl,
                                               AuditAccessDenied auditAccessDenied) {
        this.loadConfigService = loadConfigService;
        this.loginPageUrl = loginPageUrl;
        this.auditAccessDenied = auditAccessDenied;
    }

    @Order(5)
    @Bean
    public SecurityFilterChain administrationSecurityFilterChain(HttpSecurity http, SecurityHeadersConfigurer securityHeadersConfigurer) throws Exception {
        logApplyingConfig(log, NAME);

        http.securityMatchers(matchers -> matchers.requestMatchers(ADMINISTRATION_ANT_PATH))
                .authorizeHttpRequests(authorize ->
                        authorize.requestMatchers(ADMINISTRATION_ANT_PATH)
                                .hasAuthority("ROLE_ADMIN"));

        // The redirect URL is plain concatenation with no separator added, so exactly one of the
        // two values should supply the slash between them. It is computed once when the bean is
        // built, so later config changes are not picked up.
        String redirectUrl = loadConfigService.loadValueString("dravanix.base.url") + loginPageUrl;
        http.exceptionHandling(
                e -> e
                        .authenticationEntryPoint(new RedirectLoginUrlAuthenticationEntryPoint(redirectUrl))
                        .accessDeniedHandler(new RecordingAccessDeniedHandler(auditAccessDenied)));

        securityHeadersConfigurer.configureHeadersWithDynamicCspWithoutInlineScripts(http);
        configureHttps(http);

        return http.build();
    }
}
