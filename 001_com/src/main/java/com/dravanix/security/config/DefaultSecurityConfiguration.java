/*
 * Builds the catch-all Spring Security filter chain for requests no lower-ordered chain claims,
 * and publishes the path sets, order numbers and bean names other security configurations share.
 * defaultSecurityFilterChain sets the shared session cookie to SameSite=None, registers URL
 * authorization rules, then runs configureGlobally, which applies CSRF, HTTPS, headers, sessions,
 * anonymous, form login, logout, exception, basic-auth and impersonation settings in a fixed
 * order. Bearer-token, cross-site and login-obligation filters are then placed around Spring's own
 * filters. The authentication manager built here falls back to the injected chained manager as its
 * parent, and the anonymous provider and filter share one key.
 */
package com.dravanix.security.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.secuauth.domain.impersonation.infrastructure.ImpersonationFilter;
import com.dravanix.security.config.expression.ExpressionAndManager;
import com.dravanix.security.entrypoint.RedirectLoginUrlAuthenticationEntryPoint;
import com.dravanix.security.handler.RestAccessDeniedHandler;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetailsSource;
import com.dravanix.server.authentication.filter.CustomBasicAuthenticationFilter;
import com.dravanix.server.authentication.filter.LazyAnonymousAuthenticationFilter;
import com.dravanix.server.authentication.handler.CustomSimpleUrlAuthenticationFailureHandler;
import com.dravanix.server.authentication.manager.ChainedAuthenticationManager;
import com.dravanix.server.authentication.observation.InteractiveLoginObservation;
import com.dravanix.server.filter.NonMvcLoginObligationFilter;
import com.dravanix.server.handler.CustomLogoutSuccessHandler;
import com.dravanix.server.handler.LogoutAuditHandler;
import com.dravanix.server.license.ChainedAuthenticationHandler;
import com.dravanix.server.oauth2.infrastructure.BearerTokenAndSessionRequestDenyingFilter;
import com.dravanix.server.oauth2.infrastructure.BearerTokenSkipCsrfFilter;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.crosssite.CrossSiteRequestFilter;
import com.dravanix.server.security.csrf.HttpMultiChannelCsrfTokenRepository;
import com.dravanix.server.security.csrf.MultipartHeaderOnlyCsrfTokenRequestHandler;
import com.dravanix.server.security.domain.config.infrastructure.ApplyingConfigLogger;
import com.dravanix.server.security.domain.http.infrastructure.HttpsConfigurer;
import com.dravanix.util.Stages;
import com.dravanix.webui.config.WebUiConfiguration;

import jakarta.servlet.DispatcherType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AnonymousAuthenticationProvider;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.csrf.CsrfAuthenticationStrategy;
import org.springframework.security.web.csrf.CsrfFilter;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.session.web.http.DefaultCookieSerializer;
import org.springframework.web.filter.CorsFilter;

/**
 * Sets up method-level security and the default chain, created after the bean named
 * oauth2AuthorizationServerConfiguration, the same name held by OAUTH2_DEPENDENCY.
 */
@EnableMethodSecurity
@Configuration(value = DefaultSecurityConfiguration.NAME, proxyBeanMethods = false)
@DependsOn(value = DefaultSecurityConfiguration.OAUTH2_DEPENDENCY)
@Log4j2
public class DefaultSecurityConfiguration implements HttpsConfigurer, ApplyingConfigLogger {

    @SuppressWarnings("java:S2386")
    public static final Set<String> OPENAPI_WHITELIST = Set.of("/v3/api-docs", "/v3/api-docs.yaml");

    public static final String ANONYMOUS_USERNAME = "anonymousUser";

    @SuppressWarnings("java:S1192") // duplicated string literals
    public static final Set<String> PUBLICLY_AVAILABLE_APIS = Set.of("/api",
            "/api/",
            "/api/2/auth",
            "/api/2/auth/captcha",
            "/api/2/captcha/challenge",
            "/api/2/auth/verification",
            "/api/2/auth/verification/newcode",
            "/api/2/user/reset-password",
            "/api/2/user/request-password-reset",
            "/api/2/signup/delivery",
            "/api/2/signup/dataroom",
            "/api/2/signup/delivery/dar/send",
            "/api/2/signup/delivery/proof",
            "/api/2/signup/dataroom/dar/send",
            "/api/2/secuform/*/lang/*",
            "/api/2/staticfile/*",
            "/api/2/key/access/*",
            "/api/2/submitbox/*",
            "/api/2/license/set",
            "/api/2/submitbox/createSubmitTicket",
            "/api/2/ticket/*",
            "/api/2/ticket/submitbox/*",
            "/api/2/product-improvement-program/initialize",
            "/j_spring_security_logout",
            "/saml/**",
            "/submit/**",
            "/secuform/portal/**",
            "/spring-authenticate"
    );

    @SuppressWarnings("java:S1192")
    public static final Set<String> PUBLIC_PAGE_PATHS = Set.of(
            "/api",
            "/api/",
            "/webui/accessDenied.html");

    /**
     * Unlike Set.of, Set.copyOf quietly drops duplicates, so a path found both in the static
     * resources and in PUBLIC_PAGE_PATHS appears once instead of breaking initialisation.
     */
    public static final Set<String> STATELESS_PUBLIC_PATHS = Set.copyOf(
            Stream.concat(WebUiConfiguration.STATIC_RESOURCES.stream(), PUBLIC_PAGE_PATHS.stream()).toList());

    @SuppressWarnings("java:S2647")
    public static final List<String> CSRF_EXEMPT_PATHS = List.of("/spring-authenticate",
            "/api/2/auth",
            "/api/2/auth/captcha",
            "/api/2/auth/verification",
            "/api/2/auth/verification/newcode",
            "/api/2/signup/delivery",
            "/api/2/signup/dataroom",
            "/api/2/signup/dataroom/dar/send",
            "/api/2/signup/delivery/dar/send",
            "/api/2/signup/delivery/proof",
            "/api/2/user/reset-password",
            "/api/2/submitbox/createSubmitTicket",
            "/api/2/license/set",
            "/api/2/mail/registerAnonymousDownload",
            "/api/2/disclaimer/downloadDisclaimer",
            "/api/2/user/request-password-reset",
            "/datarooms/upload/file/**",
            "/datarooms/upload/fileinchunks/**"
    );

    /**
     * Read reflectively in defaultSecurityFilterChain for the applying-config log line, so it must
     * stay public and keep this name.
     */
    public static final String NAME = "defaultSecurityConfiguration";
    public static final int DISABLED_SSO_ORDER = -1;
    public static final int SSO_ORDER = 1;
    public static final int SECUAUTH_ORDER = 2;
    public static final int SECUFORM_PORTAL_ORDER = 3;
    public static final int SECUMAILS_DOWNLOAD_ORDER = 4;
    public static final int ADMINISTRATION_ORDER = 5;
    public static final int REPORTS_ORDER = 6;
    public static final int APP_SHELL_ORDER = 7;
    public static final int APPS_AND_INTEGRATIONS_ORDER = 8;
    public static final int SECUFLOWS_ORDER = 9;
    public static final int STATIC_RESOURCES_ORDER = 10;
    public static final int ACTUATOR_ORDER = 11;
    public static final int OAUTH2_ORDER = 12;
    public static final int DEFAULT_ORDER = 13;

    public static final String SSO_DEPENDENCY = "saml2SecurityConfiguration";
    public static final String SECUAUTH_DEPENDENCY = "ssoSecurityConfiguration";
    public static final String SECUFORM_PORTAL_DEPENDENCY = "secuauthSecurityConfiguration";
    public static final String SECUMAILS_DOWNLOAD_DEPENDENCY = "secuformPortalSecurityConfiguration";
    public static final String STATIC_RESOURCES_DEPENDENCY = "secumailsDownloadSecurityConfiguration";
    public static final String ACTUATOR_DEPENDENCY = "staticResourcesSecurityConfiguration";
    public static final String OAUTH2_DEPENDENCY = "oauth2AuthorizationServerConfiguration";
    public static final String DEFAULT_DEPENDENCY = "actuatorSecurityConfiguration";

    /**
     * Shared by the anonymous provider and the lazy anonymous filter; the provider accepts only
     * anonymous tokens created with the same key, so both must keep using this one constant.
     */
    private static final String ANONYMOUS_AUTHENTICATION_FILTER_KEY = "<anonymous-authentication-key>";
    private final CustomWebAuthenticationDetailsSource customWebAuthenticationDetailsSource;
    private final CustomLogoutSuccessHandler logoutSuccessHandler;
    private final LogoutAuditHandler logoutAuditHandler;
    private final ChainedAuthenticationManager chainedAuthenticationManager;
    private final ChainedAuthenticationHandler chainedAuthenticationHandler;
    private final HttpMultiChannelCsrfTokenRepository tokenRepository;
    private final IUserRepository userRepository;
    private final CustomSimpleUrlAuthenticationFailureHandler customSimpleUrlAuthenticationFailureHandler;
    private final DefaultCookieSerializer cookieSerializer;
    /**
     * Keyed by request pattern; each value supplies the authorization manager registered for that
     * pattern in configureRequestAuthorization.
     */
    private final Map<String, ExpressionAndManager> endpointAuthorizationEntries;
    private final BasicAuthenticationEntryPoint basicAuthenticationEntryPoint;
    /**
     * Relative login path used by form login; configureFormLogin also prefixes it with the
     * configured base URL for redirects.
     */
    private final String loginPageUrl;
    private final RestAccessDeniedHandler restAccessDeniedHandler;
    private final LoadConfigService loadConfigService;
    private final ImpersonationFilter impersonationFilter;
    private final SecurityHeadersConfigurer securityHeadersConfigurer;
    private final InteractiveLoginObservation interactiveLoginObservation;
    private final CrossSiteRequestFilter crossSiteRequestFilter;

    public DefaultSecurityConfiguration(final CustomWebAuthenticationDetailsSource customWebAuthenticationDetailsSource,
                                        final CustomLogoutSuccessHandler logoutSuccessHandler,
                                        final LogoutAuditHandler logoutAuditHandler,
                                        final ChainedAuthenticationManager chainedAuthenticationManager,
                                        final ChainedAuthenticationHandler chainedAuthenticationHandler,
                                        final HttpMultiChannelCsrfTokenRepository tokenRepository,
                                        final IUserRepository userRepository,
                                        @Qualifier("customAuthenticationFailureHandler") final CustomSimpleUrlAuthenticationFailureHandler customSimpleUrlAuthenticationFailureHandler,
                                        final DefaultCookieSerializer cookieSerializer,
                                        @Qualifier("endpointAuthorizationEntries") final Map<String, ExpressionAndManager> endpointAuthorizationEntries,
                                        final BasicAuthenticationEntryPoint basicAuthenticationEntryPoint,
                                        @Qualifier("loginPageUrl") final String loginPageUrl,
                                        final RestAccessDeniedHandler restAccessDeniedHandler,
                                        final ImpersonationFilter impersonationFilter,
                                        final LoadConfigService loadConfigService,
                                        final SecurityHeadersConfigurer securityHeadersConfigurer,
                                        final InteractiveLoginObservation interactiveLoginObservation,
                                        final CrossSiteRequestFilter crossSiteRequestFilter) {
        this.customWebAuthenticationDetailsSource = customWebAuthenticationDetailsSource;
        this.logoutSuccessHandler = logoutSuccessHandler;
        this.logoutAuditHandler = logoutAuditHandler;
        this.chainedAuthenticationManager = chainedAuthenticationManager;
        this.chainedAuthenticationHandler = chainedAuthenticationHandler;
        this.tokenRepository = tokenRepository;
        this.userRepository = userRepository;
        this.customSimpleUrlAuthenticationFailureHandler = customSimpleUrlAuthenticationFailureHandler;
        this.cookieSerializer = cookieSerializer;
        this.endpointAuthorizationEntries = endpointAuthorizationEntries;
        this.basicAuthenticationEntryPoint = basicAuthenticationEntryPoint;
        this.loginPageUrl = loginPageUrl;
        this.restAccessDeniedHandler = restAccessDeniedHandler;
        this.impersonationFilter = impersonationFilter;
        this.loadConfigService = loadConfigService;
        this.securityHeadersConfigurer = securityHeadersConfigurer;
        this.interactiveLoginObservation = interactiveLoginObservation;
        this.crossSiteRequestFilter = crossSiteRequestFilter;
    }

    @Bean("anonymousAuthenticationProvider")
    public AnonymousAuthenticationProvider anonymousAuthenticationProvider() {
        // Registered as a bean so anonymous tokens produced by LazyAnonymousAuthenticationFilter
        // can be authenticated through the same key.
        return new AnonymousAuthenticationProvider(ANONYMOUS_AUTHENTICATION_FILTER_KEY);
    }

    @Bean
    @SneakyThrows
    public AuthenticationManager authenticationManager(final HttpSecurity http) {
        final AuthenticationManagerBuilder sharedObject = http.getSharedObject(AuthenticationManagerBuilder.class);
        // When the builder's own providers yield no result, Spring's ProviderManager passes the
        // request to this parent, so the chained manager acts as the fallback.
        sharedObject.parentAuthenticationManager(chainedAuthenticationManager);
        return sharedObject.build();
    }

    /**
     * Returns a new stream on every call, since a stream can be consumed only once; the OpenAPI
     * document paths are included only when Stages.isTesting() is true.
     */
    public static Stream<String> pathsWithoutSecurityContext() {
        return Stream.concat(STATELESS_PUBLIC_PATHS.stream(), Stages.isTesting() ? OPENAPI_WHITELIST.stream() : Stream.empty());
    }

    @Order(DEFAULT_ORDER)
    @DependsOn("startupInitializerManager")
    @Bean
    public SecurityFilterChain defaultSecurityFilterChain(final HttpSecurity http,
                                                          @Qualifier("authenticationManager") final AuthenticationManager authenticationManager,
                                                          final NonMvcLoginObligationFilter nonMvcLoginObligationFilter,
                                                          final SegmentUploadAuthorization segmentUploadAuthorization
                                                          ) throws Exception {
        // getField finds the public NAME constant on the runtime class; the instance argument is
        // ignored because the field is static.
        logApplyingConfig(log, (String) getClass().getField("NAME").get(this));

        // Mutates the shared cookie serializer bean, so the SameSite change applies to every
        // session cookie it writes, not only those issued by this chain.
        disableSameSiteCookieAttribute();
        // Authorization rules go in before the global setup; within them the first matching rule
        // decides, so their internal order matters more than this call's position.
        configureRequestAuthorization(http, segmentUploadAuthorization);

        configureGlobally(http.securityMatcher("/**"), authenticationManager);
        // Both bearer filters are given the position right after LogoutFilter, so a logout request
        // is handled before any bearer token is read.
        http.addFilterAfter(new BearerTokenAuthenticationFilter(chainedAuthenticationManager), LogoutFilter.class);
        http.addFilterAfter(new BearerTokenAndSessionRequestDenyingFilter(), LogoutFilter.class);
        // Placed ahead of CsrfFilter so its work on bearer-token requests is done before the CSRF
        // check runs.
        http.addFilterBefore(new BearerTokenSkipCsrfFilter(), CsrfFilter.class);
        // Positioning relative to ImpersonationFilter only works because configureGlobally has
        // already registered that filter via configureImpersonation; Spring rejects a reference
        // filter class with no known position, so this line must stay after configureGlobally.
        http.addFilterBefore(nonMvcLoginObligationFilter, ImpersonationFilter.class);
        http.addFilterBefore(crossSiteRequestFilter, CorsFilter.class);

        // With session creation disabled, the security context is saved only into a session that
        // already exists, so requests that never get a session keep no authenticated state between
        // calls.
        final HttpSessionSecurityContextRepository defaultRepository = new HttpSessionSecurityContextRepository();
        defaultRepository.setAllowSessionCreation(false);
        http.securityContext(httpSecurityContextConfigurer -> httpSecurityContextConfigurer.securityContextRepository(defaultRepository));

        return http.build();
    }

    /**
     * Public and static so it can be applied to any HttpSecurity; it needs the user repository
     * passed in because no instance fields are available.
     */
    public static void configureAnonymousAuthentication(final HttpSecurity http, final IUserRepository userRepository) {
        // Replaces Spring's default anonymous filter; ANONYMOUS_USERNAME is the principal name
        // given to anonymous requests.
        http.anonymous(configurer -> configurer.authenticationFilter(new LazyAnonymousAuthenticationFilter(
                ANONYMOUS_AUTHENTICATION_FILTER_KEY, ANONYMOUS_USERNAME, userRepository)));
    }

    /**
     * No httpBasic() call is made anywhere in this class, so the custom filter placed at
     * BasicAuthenticationFilter's slot is the only basic-auth filter in this chain.
     */
    private void configureBasicAuthentication(final HttpSecurity http, final AuthenticationManager authenticationManager) {
        // The authentication manager is passed through interactiveLoginObservation.observe before
        // use, and the session strategy below is applied after successful basic authentication.
        http.addFilterAt(new CustomBasicAuthenticationFilter(interactiveLoginObservation.observe(authenticationManager),
                basicAuthenticationEntryPoint, chainedAuthenticationHandler, customSimpleUrlAuthenticationFailureHandler,
                customWebAuthenticationDetailsSource, basicAuthSessionAuthenticationStrategy()), BasicAuthenticationFilter.class);
    }

    /**
     * Returns a new composite each call; it first gives the session a new id, then replaces the
     * CSRF token through the shared repository, so the token held after login was issued after the
     * id change.
     */
    private SessionAuthenticationStrategy basicAuthSessionAuthenticationStrategy() {
        final var csrfTokenRequestAttributeHandler = new CsrfTokenRequestAttributeHandler();
        // Uses the same null request attribute name as the main CSRF request handler in
        // configureCsrfTokenRepository, so both paths treat the token attribute the same way.
        csrfTokenRequestAttributeHandler.setCsrfRequestAttributeName(null);

        final var csrfAuthenticationStrategy = new CsrfAuthenticationStrategy(tokenRepository);
        csrfAuthenticationStrategy.setRequestHandler(csrfTokenRequestAttributeHandler);

        return new CompositeSessionAuthenticationStrategy(List.of(
                new ChangeSessionIdAuthenticationStrategy(), csrfAuthenticationStrategy));
    }

    private void configureCsrfTokenRepository(final HttpSecurity http) {
        final var requestHandler = new MultipartHeaderOnlyCsrfTokenRequestHandler();

        // Do not expose the CSRF token as a request attribute; it is resolved only when requested.
        requestHandler.setCsrfRequestAttributeName(null);

        // Token storage is the multi-channel repository also used by the basic-auth session
        // strategy, so tokens renewed at login are the ones checked here; listed paths skip the
        // check entirely.
        http.csrf(configurer -> configurer.csrfTokenRequestHandler(requestHandler)
                .csrfTokenRepository(tokenRepository)
                .ignoringRequestMatchers(CSRF_EXEMPT_PATHS.toArray(String[]::new))
        );
    }

    private void configureExceptionHandling(final HttpSecurity http) {
        // Adds to the same exception-handling configurer that configureFormLogin sets the entry
        // point on; the two settings accumulate rather than replace each other.
        http.exceptionHandling(exceptionHandling -> exceptionHandling.accessDeniedHandler(restAccessDeniedHandler));
    }

    private void configureFormLogin(final HttpSecurity http) {
        // Read once when the chain is built, so a later change to dravanix.base.url does not reach
        // the entry point; the two values are joined with no separator, so the base must not end
        // with a slash if the login path starts with one.
        final String redirectUrl = this.loadConfigService.loadValueString("dravanix.base.url") + loginPageUrl;
        // Credentials posted to /spring-authenticate in the username and password parameters are
        // checked here; success and failure go to the chained and custom failure handlers.
        http.formLogin(configurer -> configurer.authenticationDetailsSource(customWebAuthenticationDetailsSource)
                .loginPage(loginPageUrl)
                .loginProcessingUrl("/spring-authenticate")
                .failureHandler(customSimpleUrlAuthenticationFailureHandler)
                .successHandler(chainedAuthenticationHandler)
                .usernameParameter("username")
                .passwordParameter("password")
        );
        // Overrides the entry point form login would install, redirecting unauthenticated requests
        // to the absolute URL instead of the relative login page.
        http.exceptionHandling(configurer -> configurer.authenticationEntryPoint(new RedirectLoginUrlAuthenticationEntryPoint(redirectUrl)));
    }

    /**
     * Order matters: configureImpersonation must run here so the filter position used in
     * defaultSecurityFilterChain exists, and the form-login and exception-handling steps both add
     * to one configurer.
     */
    private void configureGlobally(final HttpSecurity http, final AuthenticationManager authenticationManager) throws Exception {
        // The form login authenticates through the same manager as the basic login, the chained one.
        http.authenticationManager(authenticationManager);
        this.configureCsrfTokenRepository(http);
        this.configureHttps(http);
        this.configureHeaders(http);
        this.configureSessionManagement(http);
        // Called as a static method because it is shared outside instance state; it receives the
        // injected user repository explicitly.
        configureAnonymousAuthentication(http, userRepository);
        this.configureFormLogin(http);
        this.configureLogout(http);
        this.configureExceptionHandling(http);
        this.configureBasicAuthentication(http, authenticationManager);
        this.configureImpersonation(http);
    }

    private void configureImpersonation(final HttpSecurity http) {
        // Placed before AuthorizationFilter so any identity change it makes is in place before
        // access rules are evaluated.
        http.addFilterBefore(impersonationFilter, AuthorizationFilter.class);
    }

    /**
     * Protected so a subclass can supply a different header setup; the default delegates to the
     * injected headers configurer.
     */
    protected void configureHeaders(final HttpSecurity http) throws Exception {
        securityHeadersConfigurer.configureHeadersWithDynamicCspWithoutInlineScripts(http);
    }

    private void configureLogout(final HttpSecurity http) {
        // Only a GET whose full request URI equals the path triggers logout; getRequestURI keeps
        // any context path and drops the query string, so those must match exactly. The session is
        // invalidated and the anticsrfattr cookie removed.
        http.logout(configurer -> configurer.invalidateHttpSession(true)
                .deleteCookies("anticsrfattr")
                .logoutRequestMatcher(request -> HttpMethod.GET.matches(request.getMethod())
                        && "/j_spring_security_logout".equals(request.getRequestURI()))
                .addLogoutHandler(logoutAuditHandler)
                .logoutSuccessHandler(logoutSuccessHandler));
    }

    private void configureRequestAuthorization(final HttpSecurity http, final SegmentUploadAuthorization segmentUploadAuthorization) {
        // Spring checks these rules in registration order and the first matching one decides, so
        // internal dispatches are allowed before any other rule is tried.
        http.authorizeHttpRequests(authorizeConfig -> {
            // Allow all for internal dispatches
            authorizeConfig.dispatcherTypeMatchers(DispatcherType.FORWARD, DispatcherType.INCLUDE, DispatcherType.ERROR).permitAll();

            // registered before the endpoint authorization entries
            authorizeConfig.requestMatchers("/api/2/file/{fileUuid}/upload/{segmentNumber:\\d+}").access(segmentUploadAuthorization);

            // Entries are registered in the map's iteration order, and since the first match wins,
            // overlapping patterns depend on that order.
            endpointAuthorizationEntries.forEach((endpointName, authorizationManager) -> {
                authorizeConfig.requestMatchers(endpointName).access(authorizationManager.getAuthorizationManager());
            });
        });
    }

    private void configureSessionManagement(final HttpSecurity http) {
        // A session is created only when some component needs one, such as after form login.
        http.sessionManagement(configurer -> configurer.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED));
    }

    private void disableSameSiteCookieAttribute() {
        // Sets SameSite=None on the session cookie.
        cookieSerializer.setSameSite("None");
    }

}
