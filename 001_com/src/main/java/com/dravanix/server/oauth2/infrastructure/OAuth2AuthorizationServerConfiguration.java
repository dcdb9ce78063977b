/*
 * Sets up the embedded authorization server: a filter chain limited to the /oauth2 and discovery
 * paths, with whitelist and SMS two-factor filters, role checks, CORS, security headers and a
 * login redirect for HTML requests, plus the custom authorization success handler and the
 * refresh-grant account check. A token customizer shapes every access and ID token. Access tokens
 * get the at+jwt type, the issuer as audience and the client id. ID tokens are filled with the
 * local user's profile and optional pip and customer claims. The issuer comes from the
 * dravanix.base.url setting, and a separate decoder validates tokens signed with any of nine RSA or
 * EC algorithms.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.license.License;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure.RetrievePipEnabledInformation;
import com.dravanix.security.config.SecurityHeadersConfigurer;
import com.dravanix.server.authentication.RetrieveUserFromAuthentication;
import com.dravanix.server.intercept.TfaLoginCheckingInterceptor;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.model.User;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.authorization.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.endpoint.OidcParameterNames;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtTypeValidator;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.settings.ConfigurationSettingNames;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.util.matcher.MediaTypeRequestMatcher;
import org.springframework.web.cors.CorsConfigurationSource;

/**
 * Security configuration for the embedded OAuth2 / OIDC authorization server.
 *
 * <p>The authorization server endpoints ({@code /oauth2/**} and the discovery endpoints
 * {@code /.well-known/openid-configuration} and {@code /.well-known/oauth-authorization-server}) are matched by
 * {@link #oidcAuthorizationServerSecurityFilterChain}, which delegates to the spring-authorization-server
 * configurer.</p>
 */
@Configuration(OAuth2AuthorizationServerConfiguration.NAME)
@DependsOn("actuatorSecurityConfiguration")
@Log4j2
public class OAuth2AuthorizationServerConfiguration {

    public static final String NAME = "oauth2AuthorizationServerConfiguration";

    /**
     * These claims go into ID tokens only when the registered client's configured scopes include
     * the scope of the same name; the check reads the client registration, not the scopes granted
     * in the request.
     */
    public static final String PIP_ENABLED_CLAIM = "pip_enabled";
    public static final String PIP_SCOPE = "pip";
    public static final String CUSTOMER_ID_CLAIM = "customer_id";
    public static final String CUSTOMER_ID_SCOPE = "customer_id";

    private static final String OAUTH2_AUTHORIZE_PATH = "/oauth2/authorize";
    /**
     * Issuer used when dravanix.base.url is blank; the .invalid top-level domain is reserved and
     * never resolves, so this issuer can't name a live host.
     */
    static final String ISSUER_WITHOUT_BASE_URL = "https://base-url-not-configured.invalid";

    /**
     * Paths handed to the CustomWhitelistFilter, which the chain places ahead of the SMS
     * two-factor filter.
     */
    private static final Set<String> WHITELISTED_URLS = Set.of(
            "/.well-known/openid-configuration",
            "/.well-known/oauth-authorization-server",
            OAUTH2_AUTHORIZE_PATH,
            "/oauth2/token",
            "/oauth2/revoke",
            "/oauth2/jwks"
    );

    /**
     * Only the authorize and token endpoints go through the SMS two-factor check; discovery,
     * revoke and JWKS requests do not.
     */
    private static final Set<String> TFA_SMS_SECURED_URLS = Set.of(
            OAUTH2_AUTHORIZE_PATH,
            "/oauth2/token"
    );

    private final String loginPageUrl;

    private final CorsConfigurationSource corsConfigurationSource;

    private final TfaSmsCheckFilter tfaSmsCheckFilter;

    /**
     * The two-factor interceptor is built here rather than injected, so all three collaborators
     * must be set before it is wrapped in the single filter instance that the chain registers
     * later.
     */
    public OAuth2AuthorizationServerConfiguration(@Qualifier("loginPageUrl") String loginPageUrl, @Qualifier("customCorsConfiguration") CustomCorsConfiguration corsConfigurationSource, IConfigManager configManager, ISecurityManager securityManager, FindUserByUsername findUserByUsername) {
        this.loginPageUrl = loginPageUrl;
        this.corsConfigurationSource = corsConfigurationSource;
        final TfaLoginCheckingInterceptor tfaLoginCheckingInterceptor = new TfaLoginCheckingInterceptor();
        tfaLoginCheckingInterceptor.setConfigManager(configManager);
        tfaLoginCheckingInterceptor.setSecurityManager(securityManager);
        tfaLoginCheckingInterceptor.setFindUserByUsername(findUserByUsername);
        this.tfaSmsCheckFilter = new TfaSmsCheckFilter(tfaLoginCheckingInterceptor, TFA_SMS_SECURED_URLS);
    }

    /**
     * Security filter chain for the OAuth2 Authorization Server endpoints.
     */
    @Bean
    @Order(12)
    public SecurityFilterChain oidcAuthorizationServerSecurityFilterChain(HttpSecurity http, CustomAuthorizationSuccessHandler customAuthorizationSuccessHandler, SecurityHeadersConfigurer securityHeadersConfigurer, RefreshGrantAccountCheck refreshGrantAccountCheck) throws Exception {
        OAuth2AuthorizationServerConfigurer authorizationServerConfigurer = new OAuth2AuthorizationServerConfigurer();
        // The security matcher confines this chain to the listed paths, and requests outside them
        // are left to other chains. The authorize endpoint needs ROLE_UI_USER or ROLE_OAUTH2_USER,
        // while every other matched request only needs to be authenticated. The two
        // addFilterBefore calls give the order whitelist filter, then SMS check, then logout
        // filter. When authentication is missing, requests that accept text/html get the base64
        // redirect to the login page.
        http.securityMatcher(
                        "/.well-known/openid-configuration",
                        "/.well-known/oauth-authorization-server",
                        "/oauth2/**")                      // Only match the Authorization Server endpoints
                .with(authorizationServerConfigurer, // Apply the Authorization Server configurer
                        authorizationServer ->
                                authorizationServer
                                        .oidc(Customizer.withDefaults()))       // Enable OpenID Connect 1.0
                .authorizeHttpRequests(authorize ->
                        authorize
                                .requestMatchers(OAUTH2_AUTHORIZE_PATH).hasAnyAuthority("ROLE_UI_USER", "ROLE_OAUTH2_USER")
                                .anyRequest().authenticated())
                .cors(corsConfigurer -> corsConfigurer.configurationSource(corsConfigurationSource))
                .addFilterBefore(tfaSmsCheckFilter, LogoutFilter.class)
                .addFilterBefore(new CustomWhitelistFilter(WHITELISTED_URLS), TfaSmsCheckFilter.class)
                .exceptionHandling(exceptions -> exceptions
                        .defaultAuthenticationEntryPointFor(
                                new Base64EncodedRedirectLoginUrlAuthenticationEntryPoint(loginPageUrl),
                                new MediaTypeRequestMatcher(MediaType.TEXT_HTML)));
        securityHeadersConfigurer.configureHeadersWithoutFormAction(http);

        // getConfigurer returns the instance applied through with(), so the endpoint settings
        // below change that same configurer before build() runs; the success handler replaces the
        // default response of the authorization endpoint.
        OAuth2AuthorizationServerConfigurer existingConfigurer = http.getConfigurer(OAuth2AuthorizationServerConfigurer.class);
        existingConfigurer.authorizationEndpoint(authorizationEndpoint -> authorizationEndpoint
                .authorizationResponseHandler(customAuthorizationSuccessHandler));
        // Add our refresh grant account check to the token endpoint of the authorization server.
        http.getConfigurer(OAuth2AuthorizationServerConfigurer.class).tokenEndpoint(tokenEndpoint -> tokenEndpoint
                .authenticationProvider(refreshGrantAccountCheck));

        // build() has to come last, because the configurer changes above only take effect when the
        // chain is built.
        return http.build();
    }

    @Bean
    public OAuth2TokenCustomizer<JwtEncodingContext> tokenCustomizer(
            RetrieveUserFromAuthentication retrieveUserFromAuthentication,
            RetrievePipEnabledInformation retrievePipEnabledInformation,
            ILicenseManager licenseManager) {
        // The customizer picks a branch by token type. Access tokens match the ACCESS_TOKEN
        // constant, ID tokens are recognised by the type value id_token, and any other token type
        // is left untouched.
        return context -> {
            if (OAuth2TokenType.ACCESS_TOKEN.equals(context.getTokenType())) {
                customizeAccessToken(context);
            } else if (OidcParameterNames.ID_TOKEN.equals(context.getTokenType().getValue())) {
                customizeIdToken(context, retrieveUserFromAuthentication, retrievePipEnabledInformation, licenseManager);
            }
        };
    }

    /**
     * The at+jwt type is what the resource server's at+jwt validator and this file's decoder
     * accept. For every grant except client credentials, the audience becomes a one-element list
     * holding the issuer, which the resource server decoder checks; for client credentials the
     * audience is left as it is. The client_id claim is added for every grant. The list is a
     * singleton list, one of the list types the stored authorization's JSON mapper reads back.
     */
    private static void customizeAccessToken(JwtEncodingContext context) {
        context.getJwsHeader().type("at+jwt");
        if (!AuthorizationGrantType.CLIENT_CREDENTIALS.equals(context.getAuthorizationGrantType())) {
            context.getClaims().audience(Collections.singletonList(context.getAuthorizationServerContext().getIssuer()));
        }
        context.getClaims().claim("client_id", context.getRegisteredClient().getClientId());
    }

    private void customizeIdToken(
            JwtEncodingContext context,
            RetrieveUserFromAuthentication retrieveUserFromAuthentication,
            RetrievePipEnabledInformation retrievePipEnabledInformation,
            ILicenseManager licenseManager) {
        // The user is resolved before any claim is touched, so a missing or unknown principal
        // stops token issuance with an OAuth2 error and leaves no partly built claims.
        final User user = retrievePrincipal(context, retrieveUserFromAuthentication);
        context.getClaims().claims(claims -> {
            // putAll overwrites any claim of the same name already present, so subject and
            // preferred username both become the local username; email_verified is set to true for
            // every user.
            claims.putAll(OidcUserInfo.builder()
                    .subject(user.getUsername())
                    .preferredUsername(user.getUsername())
                    .email(user.getEmail())
                    .emailVerified(true)
                    .familyName(user.getLastName())
                    .givenName(user.getFirstName())
                    .build().getClaims());

            if (context.getRegisteredClient().getScopes().contains(PIP_SCOPE)) {
                claims.put(PIP_ENABLED_CLAIM, retrievePipEnabledInformation.isPipEnabledRespectingInstanceSetting(user));
            }

            if (context.getRegisteredClient().getScopes().contains(CUSTOMER_ID_SCOPE)) {
                // The customer id claim is added only when a license is loaded and it carries a
                // customer id; a null license or a null id leaves the claim out rather than
                // writing null.
                Optional.ofNullable(licenseManager.getLicense())
                        .map(License::getCustomerId)
                        .ifPresent(customerId -> claims.put(CUSTOMER_ID_CLAIM, customerId));
            }
        });
    }

    /**
     * The two failure cases map to distinct OAuth2 errors. No principal in the context gives
     * invalid_request, and a principal that RetrieveUserFromAuthentication can't resolve gives
     * access_denied; neither error carries an error URI.
     */
    private User retrievePrincipal(JwtEncodingContext context, RetrieveUserFromAuthentication retrieveUserFromAuthentication) {
        Authentication principal = context.getPrincipal();
        if (principal == null) {
            throw new OAuth2AuthenticationException(new OAuth2Error(
                    "invalid_request",
                    "No authenticated principal available to build the ID token",
                    null));
        }
        return retrieveUserFromAuthentication.retrieve(principal)
                .orElseThrow(() -> new OAuth2AuthenticationException(new OAuth2Error(
                        "access_denied",
                        "Authenticated user could not be resolved to build the ID token",
                        null)));
    }

    @Bean
    public JwtDecoder jwtDecoder(JWKSource<SecurityContext> jwkSource) {
        // The decoder takes keys from the injected JWK source and accepts RSA PKCS#1, ECDSA and
        // RSA-PSS signatures at 256, 384 and 512 bits.
        final NimbusJwtDecoder jwtDecoder = NimbusJwtDecoder.withJwkSource(jwkSource)
                .jwsAlgorithms(set -> set.addAll(Set.of(
                        SignatureAlgorithm.RS256,
                        SignatureAlgorithm.RS384,
                        SignatureAlgorithm.RS512,
                        SignatureAlgorithm.ES256,
                        SignatureAlgorithm.ES384,
                        SignatureAlgorithm.ES512,
                        SignatureAlgorithm.PS256,
                        SignatureAlgorithm.PS384,
                        SignatureAlgorithm.PS512
                )))
                .build();

        // Accept both "JWT" and "at+jwt" as typ
        JwtTypeValidator jwtTypeValidator = new JwtTypeValidator("JWT", "at+jwt");
        jwtTypeValidator.setAllowEmpty(true); // tokens without a "typ" header are accepted as well
        // createDefaultWithValidators keeps the default timestamp checks and adds the typ check.
        // There is no issuer or audience check here, unlike the resource server decoder built from
        // createAtJwtValidator.
        jwtDecoder.setJwtValidator(JwtValidators.createDefaultWithValidators(jwtTypeValidator));

        return jwtDecoder;
    }

    @Bean
    public AuthorizationServerSettings authorizationServerSettings(LoadConfigService loadConfigService) {
        // A non-blank configured value is used as the issuer verbatim, while a null, empty or
        // whitespace-only value falls back to ISSUER_WITHOUT_BASE_URL. Multiple issuers are
        // disabled, so endpoints and tokens use this single issuer whatever host a request names.
        String issuer = loadConfigService.loadValueString("dravanix.base.url");
        return AuthorizationServerSettings.builder()
                .issuer(StringUtils.isNotBlank(issuer) ? issuer : ISSUER_WITHOUT_BASE_URL)
                .setting(ConfigurationSettingNames.AuthorizationServer.MULTIPLE_ISSUERS_ALLOWED, false)
                .build();
    }

    /**
     * Exposed as a bean so the filter chain method can receive it as a parameter and install it on
     * the authorization endpoint.
     */
    @Bean
    public CustomAuthorizationSuccessHandler customAuthorizationSuccessHandler(RegisteredClientRepository registeredClientRepository) {
        return new CustomAuthorizationSuccessHandler(registeredClientRepository);
    }

}
