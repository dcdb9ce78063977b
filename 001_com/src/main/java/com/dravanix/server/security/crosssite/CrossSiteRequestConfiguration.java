/*
 * Builds the cross-site request policy from two origin lists and hands it to the filter. The
 * filter also gets the enforcement release flag and a meter registry. A third bean stops Spring
 * Boot from registering that filter on its own. The policy bean must exist before the filter bean,
 * which Spring resolves through the method parameters.
 */
package com.dravanix.server.security.crosssite;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.resolver.ReleaseFlags;
import com.dravanix.security.config.CorsConfig;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Arrays;
import java.util.stream.Stream;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the {@link CrossSiteRequestFilter}, its {@link CrossSiteRequestPolicy} and the
 * release flag that switches enforcement on.
 */
@Configuration(proxyBeanMethods = false)
public class CrossSiteRequestConfiguration {

	/**
	 * Release flag: when enabled, untrusted cross-site requests of sessions that are not
	 * logged in are rejected instead of only logged.
	 */
	public static final String STATELESS_ANONYMOUS_REQUESTS_FLAG =
		"dravanix.releaseFlags.security.statelessAnonymousRequests.enabled";

	@Bean
	public CrossSiteRequestPolicy crossSiteRequestPolicy(CorsConfig corsConfig, LoadConfigService loadConfigService) {
		// Trusted origins: the CORS allowed origins plus the configured SecuForms origins
		var allowed = loadConfigService.loadValueStringArrayOrDefault("dravanix.secuforms.allow.origin", new String[0]);
		// Concatenating the lists may repeat an origin or include blanks; the policy constructor
		// drops blank entries and collects into a set, so duplicates collapse after normalization.
		return new CrossSiteRequestPolicy(Stream.concat(corsConfig.resolveAllowedOrigins().stream(),
			Arrays.stream(allowed)).toList());
	}

	@Bean
	public CrossSiteRequestFilter crossSiteRequestFilter(CrossSiteRequestPolicy crossSiteRequestPolicy,
	                                                     ReleaseFlags releaseFlags, MeterRegistry meterRegistry) {
		// The flag is read once when the bean is created, so switching it takes effect only after
		// the filter bean is created again.
		return new CrossSiteRequestFilter(crossSiteRequestPolicy,
			releaseFlags.isReleaseFlagEnabled(STATELESS_ANONYMOUS_REQUESTS_FLAG), meterRegistry);
	}

	/**
	 * Disables the Spring Boot servlet registration, so the filter only runs where the
	 * security filter chain registers it
	 */
	@Bean
	public FilterRegistrationBean<CrossSiteRequestFilter> crossSiteRequestFilterRegistration(
			CrossSiteRequestFilter crossSiteRequestFilter) {
		// The empty servlet array leaves the registration bound to no named servlets;
		// setEnabled(false) on the next line is what keeps the container from applying it.
		var registration = new FilterRegistrationBean<>(crossSiteRequestFilter, new ServletRegistrationBean<?>[0]);
		registration.setEnabled(false);
		return registration;
	}
}
