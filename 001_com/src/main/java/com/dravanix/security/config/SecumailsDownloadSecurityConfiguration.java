/*
 * The chain of the SecuMails app (SECUMAILS_DOWNLOAD_ORDER): its download page is open to every
 * recipient, also one without an account who came by the mailed link; its other pages (the inbox
 * and outbox) need a web UI user and send everyone else to the login page. Built after the
 * SecuForm portal's chain and before the static resources' chains.
 */
package com.dravanix.security.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.security.entrypoint.RedirectLoginUrlAuthenticationEntryPoint;
import com.dravanix.security.handler.RestAccessDeniedHandler;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.csrf.HttpMultiChannelCsrfTokenRepository;
import com.dravanix.server.security.domain.config.infrastructure.ApplyingConfigLogger;
import com.dravanix.server.security.domain.http.infrastructure.HttpsConfigurer;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Log4j2
@Configuration(value = SecumailsDownloadSecurityConfiguration.NAME, proxyBeanMethods = false)
@DependsOn(DefaultSecurityConfiguration.SECUMAILS_DOWNLOAD_DEPENDENCY)
public class SecumailsDownloadSecurityConfiguration implements HttpsConfigurer, ApplyingConfigLogger {

    public static final String NAME = "secumailsDownloadSecurityConfiguration";

    /**
     * Spring Security tries the chains in order of this value, and the first one whose security
     * matcher fits a request handles it alone.
     */
    @Bean
    @Order(DefaultSecurityConfiguration.SECUMAILS_DOWNLOAD_ORDER)
    public SecurityFilterChain secumailsDownloadSecurityFilterChain(HttpSecurity http, SecurityHeadersConfigurer securityHeadersConfigurer,
                                                                    HttpMultiChannelCsrfTokenRepository tokenRepository,
                                                                    IUserRepository userRepository, LoadConfigService loadConfigService,
                                                                    @Qualifier("loginPageUrl") String loginPageUrl,
                                                                    RestAccessDeniedHandler restAccessDeniedHandler) throws Exception {
        // The log line notes that this configuration is being applied.
        logApplyingConfig(log, NAME);
        // The rules are checked in the order given. /secumails/download and everything under it
        // need ROLE_ANONYMOUS, which the anonymous authentication set up below supplies. Any other
        // path here, such as /secumails/inbox, needs ROLE_UI_USER. A request without a login that
        // meets a protected page is redirected to the base URL read once at build time joined
        // directly with loginPageUrl, so exactly one of the two must supply the slash between
        // them. A logged-in user who lacks the role goes to the access-denied handler instead.
        http.securityMatchers(matchers -> matchers.requestMatchers("/secumails", "/secumails/**"))
                .authorizeHttpRequests(authorize -> authorize
                        .requestMatchers("/secumails/download", "/secumails/download/**").hasAuthority("ROLE_ANONYMOUS")
                        .anyRequest().hasAuthority("ROLE_UI_USER"))
                .csrf(csrf -> csrf.csrfTokenRepository(tokenRepository).csrfTokenRequestHandler(SecuauthSecurityConfiguration.eagerTokenRequestHandler()))
                .exceptionHandling(exceptionHandling -> exceptionHandling
                        .authenticationEntryPoint(new RedirectLoginUrlAuthenticationEntryPoint(
                                loadConfigService.loadValueString("dravanix.base.url") + loginPageUrl))
                        .accessDeniedHandler(restAccessDeniedHandler));
        // This is the same anonymous authentication the other open chains set up.
        DefaultSecurityConfiguration.configureAnonymousAuthentication(http, userRepository);
        // The headers are set with the CSP built per request, which allows no inline scripts.
        securityHeadersConfigurer.configureHeadersWithDynamicCspWithoutInlineScripts(http);
        // HTTP requests to this chain are redirected to HTTPS.
        configureHttps(http);
        // The chain only covers the /secumails paths matched above.
        return http.build();
    }
}
