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

@Log4j2
@Configuration(value = ReportsSecurityConfiguration.NAME, proxyBeanMethods = false)
public class ReportsSecurityConfiguration implements HttpsConfigurer, ApplyingConfigLogger {

    public static final String NAME = "reportsSecurityConfiguration";
    /**
     * Used both to select this chain and in its only authorization rule, so every request the
     * chain takes needs the reporting authority.
     */
    private static final String REPORTS_ANT_PATH = "/reports/**";

    private final LoadConfigService loadConfigService;
    private final String loginPageUrl;
    private final AuditAccessDenied auditAccessDenied;

    public ReportsSecurityConfiguration(LoadConfigService loadConfigService, @Qualifier("loginPageUrl") String loginPageUrl, AuditAccessDenied auditAccessDenied) {
        this.loadConfigService = loadConfigService;
        this.loginPageUrl = loginPageUrl;
        this.auditAccessDenied = auditAccessDenied;
    }
    /**
     * Order 6 places this chain after the SSO chains at -1 and 1.
     */
    @Order(6)
    @Bean
    public SecurityFilterChain reportsSecurityFilterChain(HttpSecurity http,
                                                          SecurityHeadersConfigurer securityHeadersConfigurer) throws Exception {
        logApplyingConfig(log, NAME);
        http.securityMatchers(matchers -> matchers
                        .requestMatchers(REPORTS_ANT_PATH))
                .authorizeHttpRequests(registry -> registry
                        .requestMatchers(REPORTS_ANT_PATH).hasAuthority("config.group.reporting")
                );
        // Computed once while the chain is built, and the entry point keeps this string. For
        // example, a base value X and a login page /login give X/login.
        final String loginUrl = loadConfigService.loadValueString("dravanix.base.url") + this.loginPageUrl;
        http.exceptionHandling(exceptions -> exceptions
                .authenticationEntryPoint(new RedirectLoginUrlAuthenticationEntryPoint(loginUrl))
                .accessDeniedHandler(new RecordingAccessDeniedHandler(auditAccessDenied)));
        // Uses the dynamic-CSP header variant, unlike the SSO chains, which call
        // configureHeadersWithoutUnsafeInline.
        securityHeadersConfigurer.configureHeadersWithDynamicCspWithoutInlineScripts(http);
        this.configureHttps(http);
        return http.build();
    }

}
