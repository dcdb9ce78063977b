/*
 * Sets up Spring Security for SAML 2 single sign-on and single logout. The beans here resolve
 * relying-party registrations, turn IdP responses into authenticated users and publish
 * service-provider metadata, and the filter chain wires them together. The chain applies only to a
 * fixed list of SAML paths and has order 0, so it is tried before chains with a higher order
 * value. Requests pass several pre-SSO filters, then the authentication-request filter that
 * replaces the Spring default. Responses posted to /saml/SSO become tokens with request details
 * and go to the chained authentication manager. One RelyingPartyRegistrationResolver bean serves
 * the metadata filter, the token converter and the authentication-request resolver.
 */
package com.dravanix.security.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.authentication.saml.Saml2AuthenticationFailureHandler;
import com.dravanix.server.authentication.saml.SamlAuthenticationProvider;
import com.dravanix.server.handler.LogoutAuditHandler;
import com.dravanix.server.manager.bruteforce.IBruteForceManager;
import com.dravanix.server.manager.captcha.ICaptchaManager;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.saml.Saml2WebSsoAuthenticationRequestFilterWithSessionParametersStorage;
import com.dravanix.server.security.domain.auth.infrastructure.StoreRedirectTargetBeforeSSOFilter;
import com.dravanix.server.security.domain.config.infrastructure.ApplyingConfigLogger;
import com.dravanix.server.security.domain.http.infrastructure.HttpsConfigurer;
import com.dravanix.server.security.domain.saml.config.application.LoadConfigSamlService;
import com.dravanix.server.security.domain.saml.infrastructure.ForceAuthnRequestCustomizer;
import com.dravanix.server.security.domain.saml.infrastructure.ISamlSecurityConfiguration;
import com.dravanix.server.security.domain.saml.infrastructure.IUserContextResolver;
import com.dravanix.server.security.domain.saml.infrastructure.OutlookSAMLDetectionFilter;
import com.dravanix.server.security.domain.saml.infrastructure.RedirectOpenSamlLoginToSaml2LoginFilter;
import com.dravanix.server.security.domain.saml.infrastructure.RpRegistrationRepository;
import com.dravanix.server.security.domain.saml.infrastructure.RpRegistrationResolver;
import com.dravanix.server.security.domain.saml.infrastructure.SAMLAttributes;
import com.dravanix.server.security.domain.saml.infrastructure.Saml2ResponseAuthenticationConverter;
import com.dravanix.server.security.domain.saml.infrastructure.Saml2ResponseValidatorResultConverter;
import com.dravanix.server.security.domain.saml.infrastructure.Saml2UserDetailsService;

import java.util.Arrays;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.PathContainer;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.security.saml2.provider.service.metadata.OpenSaml5MetadataResolver;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationTokenConverter;
import org.springframework.security.saml2.provider.service.web.Saml2MetadataFilter;
import org.springframework.security.saml2.provider.service.web.Saml2WebSsoAuthenticationRequestFilter;
import org.springframework.security.saml2.provider.service.web.authentication.OpenSaml5AuthenticationRequestResolver;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.util.pattern.PathPatternParser;

@Configuration(proxyBeanMethods = false)
@Log4j2
public class Saml2SecurityConfiguration implements ISamlSecurityConfiguration, HttpsConfigurer, ApplyingConfigLogger {

	/**
	 * Pattern with a single-segment registrationId variable; it is also one of the chain's path
	 * matchers.
	 */
	private static final String SAML2_SERVICE_PROVIDER_METADATA_URL = "/saml2/service-provider-metadata/{registrationId}";
	/**
	 * Public so other classes can refer to the metadata download path; "/saml/metadata" also fits
	 * the metadata filter's "/saml/{registrationId}" pattern.
	 */
	public static final String APPLICATION_METADATA_DOWNLOAD_URL = "/saml/metadata";

	/**
	 * The only paths this chain serves; a request outside this list is never handled here, so a
	 * new SAML endpoint must be added both here and to the matching login or logout setting.
	 */
	private static final String[] SAML_MATCHERS = new String[] { "/login/saml2/sso/metadata",
			SAML2_SERVICE_PROVIDER_METADATA_URL, "/saml2/authenticate/metadata", APPLICATION_METADATA_DOWNLOAD_URL,
			"/saml/SSO", "/saml/SingleLogout", "/saml/login" };

	/**
	 * Read from dravanix.owa.origin.enabled and used only by the Outlook detection filter.
	 */
	private final boolean dravanixOwaOriginEnabled;

	private final SecurityHeadersConfigurer securityHeadersConfigurer;

	/**
	 * Both values are fixed at construction; the property must be present or context startup
	 * fails.
	 */
	public Saml2SecurityConfiguration(@Value("${dravanix.owa.origin.enabled}") boolean dravanixOwaOriginEnabled, SecurityHeadersConfigurer securityHeadersConfigurer) {
		this.dravanixOwaOriginEnabled = dravanixOwaOriginEnabled;
		this.securityHeadersConfigurer = securityHeadersConfigurer;
	}

	/**
	 * The user details service used by the response converter below to build the user from the
	 * SAML attributes and SAML config.
	 */
	@Bean
	public Saml2UserDetailsService customSaml2UserDetailsService(IUserContextResolver userContextResolver,
			@Qualifier("samlAttributes") SAMLAttributes samlAttributes,
			LoadConfigSamlService loadConfigSamlService) {

		return new Saml2UserDetailsService(userContextResolver, samlAttributes, loadConfigSamlService);
	}

	/**
	 * Exposes the repository-backed resolver under the Spring interface, so every SAML component
	 * that resolves a registration from a request uses the same lookup.
	 */
	@Bean
	public RelyingPartyRegistrationResolver relyingPartyRegistrationResolver(
			RpRegistrationRepository rpRegistrationRepository) {
		return new RpRegistrationResolver(rpRegistrationRepository);
	}

	/**
	 * Serves service-provider metadata as XML for the registration resolved from the request,
	 * using OpenSAML 5 to build the document.
	 */
	@Bean
	public Saml2MetadataFilter saml2MetadataFilter(
		RelyingPartyRegistrationResolver relyingPartyRegistrationResolver) {
		Saml2MetadataFilter filter = new Saml2MetadataFilter(relyingPartyRegistrationResolver,
				new OpenSaml5MetadataResolver());
		// Sets the download filename; {registrationId} is filled per registration, e.g.
		// "spring_saml_abc.xml" for "abc".
		filter.setMetadataFilename("spring_saml_{registrationId}.xml");
		// Replaces the default matcher, so only GET requests whose URI has exactly one segment
		// after /saml/ are served; GET /saml/metadata matches, POST /saml/metadata and /saml/a/b
		// do not.
		filter.setRequestMatcher(request -> {
			PathContainer path = PathContainer.parsePath(request.getRequestURI());
			// getRequestURI includes any servlet context path and is not decoded, so the pattern
			// is matched against the raw path.
			return new PathPatternParser().parse("/saml/{registrationId}").matches(path) &&
				HttpMethod.GET.matches(request.getMethod());
		});

		return filter;
	}

	/**
	 * Maps a validated SAML response to the application's authentication through the user details
	 * service.
	 */
	@Bean
	public Saml2ResponseAuthenticationConverter saml2ResponseAuthenticationConverter(
			Saml2UserDetailsService saml2UserDetailsService) {
		return new Saml2ResponseAuthenticationConverter(saml2UserDetailsService);
	}

	/**
	 * Used below as the assertion validator of the OpenSAML provider.
	 */
	@Bean
	public Saml2ResponseValidatorResultConverter saml2ResponseValidatorResultConverter() {
		return new Saml2ResponseValidatorResultConverter();
	}

	/**
	 * Adds WebAuthenticationDetails to the tokens created by the
	 * Saml2AuthenticationTokenConverter.
	 */
	@Bean
	public AuthenticationConverter saml2AuthenticationTokenConverterWithDetails(
			RelyingPartyRegistrationResolver relyingPartyRegistrationResolver,
			@Qualifier("customWebAuthenticationDetailsSource") WebAuthenticationDetailsSource customWebAuthenticationDetailsSource) {
		// The Spring converter reads the SAMLResponse parameter and resolves the registration;
		// this wrapper only adds details.
		Saml2AuthenticationTokenConverter converter = new Saml2AuthenticationTokenConverter(
				relyingPartyRegistrationResolver);
		return request -> {
			Saml2AuthenticationToken samlToken = converter.convert(request);
			// convert returns null when the request carries no SAML response; null is passed on
			// unchanged so the login filter treats the request as not an authentication attempt.
			if (samlToken != null) {
				samlToken.setDetails(customWebAuthenticationDetailsSource
						.buildDetails(request));
			}
			return samlToken;
		};
	}

	/**
	 * The property is injected again here rather than read from the field, as each bean method
	 * gets its own arguments.
	 */
	@Bean
	public Saml2AuthenticationFailureHandler saml2AuthenticationFailureHandler(ICaptchaManager captchaManager,
			@Qualifier("securityManager") ISecurityManager securityManager, LoadConfigService loadConfigService, IBruteForceManager bruteForceManager, 
			@Value("${dravanix.owa.origin.enabled}") boolean dravanixOwaOriginEnabled) {
		// Argument order matters: the login URL with the saml2error flag comes between the
		// security manager and the config service, and "/saml/SSO" matches the login processing
		// URL set in the chain.
		return new Saml2AuthenticationFailureHandler(captchaManager, bruteForceManager, securityManager,
				"/login?saml2error=true", loadConfigService, dravanixOwaOriginEnabled, "/saml/SSO");
	}

	/**
	 * Assembles an OpenSAML 5 provider with the project's converters and wraps it with the SAML
	 * config service.
	 */
	@Bean
	public SamlAuthenticationProvider samlAuthenticationProvider(
			Saml2ResponseAuthenticationConverter saml2ResponseAuthenticationConverter,
			Saml2ResponseValidatorResultConverter saml2ResponseValidatorResultConverter,
			LoadConfigSamlService loadConfigSamlService) {
		// Setters must run before the provider is wrapped, since the wrapper receives this same
		// instance.
		OpenSaml5AuthenticationProvider saml5AuthenticationProvider = new OpenSaml5AuthenticationProvider();
		saml5AuthenticationProvider
				.setResponseAuthenticationConverter(saml2ResponseAuthenticationConverter);
		saml5AuthenticationProvider.setAssertionValidator(saml2ResponseValidatorResultConverter);
		return new SamlAuthenticationProvider(saml5AuthenticationProvider, loadConfigSamlService);
	}

	@Bean
	@Order(0)
	public SecurityFilterChain saml2SecurityFilterChain(HttpSecurity http,
			RpRegistrationRepository rpRegistrationRepository,
			RelyingPartyRegistrationResolver relyingPartyRegistrationResolver,
			Saml2MetadataFilter saml2MetadataFilter,
			AuthenticationConverter authenticationConverter,
			@Qualifier("httpMultiChannelCsrfTokenRepository") CsrfTokenRepository csrfTokenRepository,
			LoadConfigSamlService loadConfigSamlService,
			@Qualifier("chainedAuthenticationManager") AuthenticationManager chainedAuthenticationManager,
			@Qualifier("chainedAuthenticationHandler") AuthenticationSuccessHandler chainedAuthenticationHandler,
			Saml2AuthenticationFailureHandler saml2AuthenticationFailureHandler,
			LogoutAuditHandler logoutAuditHandler) throws Exception {

		// Logged once when the chain bean is built, not per request.
		logApplyingConfig(log, "saml2SecurityConfiguration");

		// A plain attribute handler, not the XOR-masking default, so the raw token value is
		// exposed to the request.
		CsrfTokenRequestAttributeHandler csrfTokenRequestHandler = new CsrfTokenRequestAttributeHandler();
		// A null attribute name stores the token under its parameter name and makes it load on
		// every request instead of lazily.
		csrfTokenRequestHandler.setCsrfRequestAttributeName(null);

		http.csrf(csrf -> csrf.csrfTokenRepository(csrfTokenRepository)
				.csrfTokenRequestHandler(csrfTokenRequestHandler));

		// Each pattern is parsed anew per request; a request matches the chain if any single
		// pattern matches, e.g. /saml2/service-provider-metadata/abc through the variable segment.
		http.securityMatchers(matchers -> Arrays.stream(SAML_MATCHERS)
				.forEach(matcher -> matchers.requestMatchers((RequestMatcher) request -> {
					PathContainer path = PathContainer.parsePath(request.getRequestURI());
					return new PathPatternParser().parse(matcher).matches(path);
				}))).exceptionHandling(Customizer.withDefaults());

		// CORS is off for this chain, so cross-origin preflight requests to SAML paths get no CORS
		// headers from it.
		http.cors(cors -> cors.disable());

		// Builds AuthnRequests for the registration chosen by the shared resolver.
		OpenSaml5AuthenticationRequestResolver authenticationRequestResolver = new OpenSaml5AuthenticationRequestResolver(
				relyingPartyRegistrationResolver);
		// Each AuthnRequest passes through ForceAuthnRequestCustomizer before it is sent.
		authenticationRequestResolver.setAuthnRequestCustomizer(new ForceAuthnRequestCustomizer());

		// Add ForceAuthn and store session parameters
		// This filter replaces 'Saml2WebSsoAuthenticationRequestFilter'
		http.addFilterAt(
				new Saml2WebSsoAuthenticationRequestFilterWithSessionParametersStorage(authenticationRequestResolver),
				Saml2WebSsoAuthenticationRequestFilter.class);
	
		// Support for the Outlook SAML login
		http.addFilterBefore(new OutlookSAMLDetectionFilter(loadConfigSamlService, dravanixOwaOriginEnabled),
				Saml2WebSsoAuthenticationRequestFilterWithSessionParametersStorage.class);
		
		// Redirects the initial SAML login to the SAML2 login
		http.addFilterBefore(new RedirectOpenSamlLoginToSaml2LoginFilter(),
				Saml2WebSsoAuthenticationRequestFilterWithSessionParametersStorage.class);

		// Stores the redirect target; this filter runs before
		// 'Saml2WebSsoAuthenticationRequestFilterWithSessionParametersStorage'
		http.addFilterBefore(new StoreRedirectTargetBeforeSSOFilter(),
				Saml2WebSsoAuthenticationRequestFilterWithSessionParametersStorage.class);

		// Login processing is bound to /saml/SSO, which is in SAML_MATCHERS, so IdP responses
		// posted there reach this chain's authentication filter.
		http.saml2Login(login -> {
			login.authenticationManager(chainedAuthenticationManager);
			// The converter bean wraps the Spring one, so every token reaching the chained manager
			// carries request details.
			login.authenticationConverter(authenticationConverter);
			login.loginProcessingUrl("/saml/SSO");
			login.successHandler(chainedAuthenticationHandler);
			login.failureHandler(saml2AuthenticationFailureHandler);
		});
		
		// The audit handler runs together with any other logout handlers of this chain.
		http.logout(logout -> logout.addLogoutHandler(logoutAuditHandler));
		
		// Logout requests and logout responses share one URL; the registration repository resolves
		// the party for both.
		http.saml2Logout(saml2Logout -> {
			saml2Logout.logoutRequest(logoutRequest -> logoutRequest
					.logoutUrl("/saml/SingleLogout"));
			saml2Logout.logoutResponse(logoutResponse -> logoutResponse.logoutUrl("/saml/SingleLogout"));
			saml2Logout.relyingPartyRegistrationRepository(rpRegistrationRepository);
		}).addFilterBefore(saml2MetadataFilter, Saml2WebSsoAuthenticationFilter.class);

		// Headers and HTTPS are applied last; all configuration must come before build, which
		// fixes the chain.
		securityHeadersConfigurer.configureHeadersWithoutUnsafeInline(http);

		configureHttps(http);
		return http.build();
	}
}
