package com.dravanix.security.config;

import com.dravanix.security.kerberos.KerberosAuthenticationProvider;
import com.dravanix.security.kerberos.KerberosSsoAuthenticationFilter;
import com.dravanix.security.kerberos.ProvideWaffleAuthenticationFilter;
import com.dravanix.server.authentication.manager.ChainedAuthenticationManager;
import com.dravanix.server.license.ChainedAuthenticationHandler;
import com.dravanix.server.manager.ldap.ILdapManager;
import com.dravanix.server.security.csrf.HttpMultiChannelCsrfTokenRepository;
import com.dravanix.server.security.domain.auth.infrastructure.StoreRedirectTargetBeforeSSOFilter;
import com.dravanix.server.security.domain.config.infrastructure.ApplyingConfigLogger;
import com.dravanix.server.security.domain.http.infrastructure.HttpsConfigurer;
import com.dravanix.server.util.SsoPropertyHolder;

import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.csrf.CsrfTokenRequestHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

import waffle.servlet.spi.NegotiateSecurityFilterProvider;
import waffle.servlet.spi.SecurityFilterProvider;
import waffle.servlet.spi.SecurityFilterProviderCollection;
import waffle.spring.NegotiateSecurityFilterEntryPoint;
import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

@Log4j2
@Configuration(value = KerberosSecurityConfiguration.NAME, proxyBeanMethods = false)
@DependsOn("saml2SecurityConfiguration")
public class KerberosSecurityConfiguration implements HttpsConfigurer, ApplyingConfigLogger {

    /**
     * Matches everything under /sso. Both chains and both CSRF exemptions use this one matcher, so
     * changing it moves all of them together.
     */
    public static final RequestMatcher SSO_PATH = PathPatternRequestMatcher.pathPattern("/sso/**");
    /**
     * Serves as the bean name of this configuration and as the label passed to logApplyingConfig.
     */
    public static final String NAME = "ssoSecurityConfiguration";

    /**
     * Used twice: as the SSO chain's authentication entry point and as an argument to the Kerberos
     * SSO filter.
     */
    private  NegotiateSecurityFilterEntryPoint waffleNegotiateSecurityFilterEntryPoint;
    /**
     * This is the same collection the entry point is built from, so the pre-auth filter and the
     * challenge share one Negotiate provider.
     */
    private SecurityFilterProviderCollection securityFilterProviderCollection;
    private ChainedAuthenticationHandler chainedAuthenticationHandler;
    private SsoPropertyHolder ssoPropertyHolder;
    private HttpMultiChannelCsrfTokenRepository tokenRepository;
    /**
     * Target of sessionAuthenticationErrorUrl in the SSO chain.
     */
    private String loginPageUrl;
    /**
     * Page used when an authenticated /sso caller lacks ROLE_UI_USER.
     */
    private String accessDeniedUrl;

    private SecurityHeadersConfigurer securityHeadersConfigurer;

    @Autowired
    public void setSecurityHeadersConfigurer(SecurityHeadersConfigurer securityHeadersConfigurer) {
        this.securityHeadersConfigurer = securityHeadersConfigurer;
    }

    @Autowired
    public void setAccessDeniedUrl(@Qualifier("accessDeniedUrl") String accessDeniedUrl) {
        this.accessDeniedUrl = accessDeniedUrl;
    }

    @Autowired
    public void setChainedAuthenticationHandler(ChainedAuthenticationHandler chainedAuthenticationHandler) {
        this.chainedAuthenticationHandler = chainedAuthenticationHandler;
    }

    @Autowired
    public void setLoginPageUrl(@Qualifier("loginPageUrl") String loginPageUrl) {
        this.loginPageUrl = loginPageUrl;
    }

    @Autowired
    public void setSecurityFilterProviderCollection(@Lazy SecurityFilterProviderCollection securityFilterProviderCollection) {
        this.securityFilterProviderCollection = securityFilterProviderCollection;
    }

    @Autowired
    public void setSsoPropertyHolder(SsoPropertyHolder ssoPropertyHolder) {
        this.ssoPropertyHolder = ssoPropertyHolder;
    }

    @Autowired
    public void setTokenRepository(HttpMultiChannelCsrfTokenRepository tokenRepository) {
        this.tokenRepository = tokenRepository;
    }

    /**
     * Lazy for the same self-reference reason as the provider collection; the proxy resolves the
     * real entry point on first use.
     */
    @Autowired
    public void setWaffleNegotiateSecurityFilterEntryPoint(@Lazy NegotiateSecurityFilterEntryPoint waffleNegotiateSecurityFilterEntryPoint) {
        this.waffleNegotiateSecurityFilterEntryPoint = waffleNegotiateSecurityFilterEntryPoint;
    }

    /**
     * Runs ahead of the order 1 SSO chain, so when SSO is off it claims /sso requests first. When
     * SSO is on, its matcher returns false and the request reaches the next chain.
     */
    @Order(-1)
    @Bean
    public SecurityFilterChain disabledSsoSecurityFilterChain(HttpSecurity http) throws Exception {
        // The SSO flag is read inside the matcher on every request, not once at startup. Both
        // failure paths give 404. Under denyAll, an anonymous caller reaches the entry point and
        // an authenticated caller reaches the access denied handler, so GET /sso/x with SSO off
        // answers 404 either way. STATELESS keeps these rejected requests from creating sessions.
        http
                .securityMatcher(
                        request -> SSO_PATH.matches(request) && !this.ssoPropertyHolder.isSsoEnabled())
                .sessionManagement(sessions -> sessions.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .csrf(csrf -> csrf.ignoringRequestMatchers(SSO_PATH))
                .authorizeHttpRequests(registry -> registry.anyRequest().denyAll())
                .exceptionHandling(exceptions -> exceptions
                        .authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.NOT_FOUND))
                        .accessDeniedHandler((request, response, e) -> response.setStatus(HttpStatus.NOT_FOUND.value())));
        securityHeadersConfigurer.configureHeadersWithoutUnsafeInline(http);
        configureHttps(http);
        return http.build();
    }

    /**
     * Reached only by /sso requests that the order -1 chain did not take, that is, while SSO is
     * enabled.
     */
    @Order(1)
    @Bean
    public SecurityFilterChain ssoKerberosSecurityFilterChain(HttpSecurity http,
                                                              ChainedAuthenticationManager chainedAuthenticationManager) throws Exception {
        logApplyingConfig(log, NAME);

        var csrfRequestHandler = new CsrfTokenRequestAttributeHandler();
        // A null attribute name turns off deferred token loading, so the token is read from the
        // repository on every request. This same handler instance is also passed to the Kerberos
        // filter.
        csrfRequestHandler.setCsrfRequestAttributeName(null);

        // CSRF checks are skipped on every /sso path, while the Kerberos filter receives the same
        // repository and handler through its constructor. hasAuthority compares the exact string,
        // so the user needs the literal ROLE_UI_USER authority.
        http
                .securityMatcher(SSO_PATH)
                .csrf(csrf -> csrf.csrfTokenRepository(this.tokenRepository)
                                  .csrfTokenRequestHandler(csrfRequestHandler)
                                  .ignoringRequestMatchers(SSO_PATH))
                .authorizeHttpRequests(registry -> registry.anyRequest().hasAuthority("ROLE_UI_USER"));
        securityHeadersConfigurer.configureHeadersWithoutUnsafeInline(http);
        // Resulting filter order: StoreRedirectTargetBeforeSSOFilter, then
        // ProvideWaffleAuthenticationFilter, then KerberosSsoAuthenticationFilter, all ahead of
        // BasicAuthenticationFilter. The Waffle filter must be added first, because it is the
        // anchor class for the next two placements. Spring Security rejects an anchor that has no
        // registered order. The regex matcher with a null method accepts any HTTP method, but it
        // requires a slash after /sso.
        http
                .sessionManagement(sessions ->
                                           sessions
                                                   .sessionAuthenticationErrorUrl(loginPageUrl))
                .exceptionHandling(exceptions -> exceptions
                        .authenticationEntryPoint(this.waffleNegotiateSecurityFilterEntryPoint)
                        .accessDeniedPage(accessDeniedUrl))
                .addFilterBefore(
                        provideWaffleAuthenticationFilter(
                                this.securityFilterProviderCollection),
                        BasicAuthenticationFilter.class)
                .addFilterBefore(
                        storeRedirectTargetFilter(),
                        ProvideWaffleAuthenticationFilter.class)
                .addFilterAfter(
                        kerberosSsoAuthenticationFilter(
                                new RegexRequestMatcher("^/sso/.*$", null),
                                this.ssoPropertyHolder,
                                chainedAuthenticationManager,
                                this.chainedAuthenticationHandler,
                                this.waffleNegotiateSecurityFilterEntryPoint,
                                this.tokenRepository,
                                csrfRequestHandler),
                        ProvideWaffleAuthenticationFilter.class);
        // HTTPS settings are applied last, after every filter has been placed.
        configureHttps(http);
        return http.build();
    }

    /**
     * The ILdapManager argument is a lazy proxy, so the LDAP manager is resolved on first call
     * rather than when this provider is created.
     */
    @Bean
    public KerberosAuthenticationProvider kerberosAuthenticationProvider(@Lazy ILdapManager ldapManager) {
        return new KerberosAuthenticationProvider(ldapManager);
    }

    /**
     * A plain method rather than a bean, so the filter exists only inside the SSO chain and is not
     * registered with the servlet container separately.
     */
    private ProvideWaffleAuthenticationFilter provideWaffleAuthenticationFilter(SecurityFilterProviderCollection securityFilterProviderCollection) {
        final ProvideWaffleAuthenticationFilter filter = new ProvideWaffleAuthenticationFilter();
        filter.setProvider(securityFilterProviderCollection);
        return filter;
    }

    /**
     * Wraps the single Negotiate provider. The entry point and ProvideWaffleAuthenticationFilter
     * both read from this collection.
     */
    @Bean("waffleSecurityFilterProviderCollection")
    public SecurityFilterProviderCollection securityFilterProviderCollection(@Qualifier("waffleNegotiateSecurityFilterProvider") NegotiateSecurityFilterProvider negotiateProvider) {
        return new SecurityFilterProviderCollection(
                new SecurityFilterProvider[]{negotiateProvider});
    }

    /**
     * Builds a new instance per chain build; like the Waffle filter, it is not a bean.
     */
    private StoreRedirectTargetBeforeSSOFilter storeRedirectTargetFilter() {
        return new StoreRedirectTargetBeforeSSOFilter();
    }

    /**
     * Forwards every argument unchanged. The matcher decides which requests this filter tries to
     * authenticate.
     */
    private KerberosSsoAuthenticationFilter kerberosSsoAuthenticationFilter(RequestMatcher requiresAuthenticationRequestMatcher,
                                                                            SsoPropertyHolder ssoPropertyHolder,
                                                                            ChainedAuthenticationManager ssoAuthenticationManager,
                                                                            ChainedAuthenticationHandler chainedAuthenticationHandler,
                                                                            NegotiateSecurityFilterEntryPoint negotiateSecurityFilterEntryPoint,
                                                                            HttpMultiChannelCsrfTokenRepository tokenRepository,
                                                                            CsrfTokenRequestHandler csrfTokenRequestHandler) {
        return new KerberosSsoAuthenticationFilter(requiresAuthenticationRequestMatcher,
                                                   ssoPropertyHolder,
                                                   ssoAuthenticationManager,
                                                   chainedAuthenticationHandler,
                                                   negotiateSecurityFilterEntryPoint,
                                                   tokenRepository,
                                                   csrfTokenRequestHandler);
    }

    /**
     * Built on the same collection, so the challenge it sends offers only the protocols set on the
     * Negotiate provider.
     */
    @Bean("waffleNegotiateSecurityFilterEntryPoint")
    public NegotiateSecurityFilterEntryPoint waffleNegotiateSecurityFilterEntryPoint(@Qualifier("waffleSecurityFilterProviderCollection") SecurityFilterProviderCollection securityFilterProviderCollection) {
        final NegotiateSecurityFilterEntryPoint result = new NegotiateSecurityFilterEntryPoint();
        result.setProvider(securityFilterProviderCollection);
        return result;
    }

    /**
     * Protocols are limited to Negotiate, so this provider handles only that scheme.
     */
    @Bean("waffleNegotiateSecurityFilterProvider")
    public NegotiateSecurityFilterProvider waffleNegotiateSecurityFilterProvider(@Qualifier("waffleWindowsAuthProvider") IWindowsAuthProvider windowsAuthenticationProvider){
        var p = new NegotiateSecurityFilterProvider(windowsAuthenticationProvider);
        p.setProtocols(List.of("Negotiate"));
        return p;
    }

    /**
     * Waffle's Windows implementation with default settings; it is the root of the provider,
     * collection and entry point line.
     */
    @Bean("waffleWindowsAuthProvider")
    public IWindowsAuthProvider waffleWindowsAuthProvider(){
        return new WindowsAuthProviderImpl();
    }

}
