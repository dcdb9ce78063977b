/*
 * Acts as one servlet filter that runs a fixed, ordered set of sub-filters, each limited to
 * certain URL patterns. init builds the sub-filters, records for each filter name the patterns
 * that include it and, optionally, the patterns that exclude it, and then initialises them. On
 * each request, doFilter keeps the sub-filters whose patterns fit the context-relative path and
 * runs them in registration order before the outer chain. The filter list and both maps are shared
 * state that only init fills. If init has not run, the list is empty and requests pass straight
 * through. destroy goes through the same list.
 */
package com.dravanix.server.filter;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipIdsAsRequestAttributeFilter;
import com.dravanix.security.config.DefaultSecurityConfiguration;
import com.dravanix.server.filter.session.AuthHeaderSessionFilter;
import com.dravanix.server.filter.xss.XssFilter;
import com.dravanix.server.util.xss.XssProtector;
import com.dravanix.webui.filter.ConfigResourceLoaderFilter;
import com.dravanix.webui.filter.DravanixServletFilter;
import com.dravanix.webui.filter.RedirectFilter;
import com.dravanix.webui.filter.SessionTimedOutFilter;
import com.dravanix.webui.filter.StartPageRedirectFilter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.springframework.web.filter.CharacterEncodingFilter;

@Log4j2
public class DravanixFilterChainProxy extends DravanixServletFilter {

	/**
	 * Handed to the XssFilter constructor as its set of parameter names; matching is by exact
	 * string, including the bracketed "values[...]" and "filenames[]" forms.
	 */
	public static final Set<String> XSS_PARAMETER_WHITELIST = Set.of(
			"subject",
			"username",
			"address",
			"emailAddress",
			"recipients",
			"email",
			"message",
			"j_password",
			"currentPassword",
			"newPassword",
			"newPasswordRetyped",
			"password",
			"passwordRegex",
			"jdbcPassword",
			"templateContent",
			"filenames[]",
			"certificate",
			"privateKey",
			"disclaimerText",
			"values[dravanix.ldap.manager.password]",
			"values[dravanix.ldap.01.manager.password]",
			"values[dravanix.ldap.02.manager.password]",
			"values[dravanix.email.smtp.password]",
			"values[dravanix.password.policy.regex]",
			"values[dravanix.secupass.policy.regex]",
			"values[dravanix.tfa.email.body]",
			"user.email",
			"user.username",
			"user.newPassword",
			"user.newPasswordRetyped"
	);

	/**
	 * The list order is the execution order, because doFilter selects with forEachOrdered and
	 * destroy walks it the same way. Both maps are keyed by getName(), so two filters with the
	 * same name would share one mapping entry.
	 */
	@Setter(AccessLevel.PROTECTED)
	private List<DravanixServletFilter> filters = new ArrayList<>();
	/**
	 * {@code Map<filter name, Set<URL pattern>>}
	 */
	@Setter(AccessLevel.PROTECTED)
	private Map<String, Set<String>> includingFilterMappings = new HashMap<>();
	/**
	 * {@code Map<filter name, Set<URL pattern>>}
	 */
	@Setter(AccessLevel.PROTECTED)
	private Map<String, Set<String>> excludingFilterMappings = new HashMap<>();
	
	
	/**
	 * Leaves every collaborator null and pipEnabled false; only the protected setters can supply
	 * filters and mappings for an instance built this way.
	 */
	protected DravanixFilterChainProxy() {
		super("");
	}
	
	
	
	/**
	 * Only stores the settings and collaborators; no sub-filter exists until init runs.
	 */
	public DravanixFilterChainProxy(String name, String defaultEncoding,
			IConfigManager configManager, LoadConfigService configLoadService, XssProtector xssProtector,
			boolean pipEnabled) {
		
		super(name);
		
		this.defaultEncoding = defaultEncoding;
		this.configManager = configManager;
		this.configLoadService = configLoadService;
		this.xssProtector = xssProtector;
		this.pipEnabled = pipEnabled;
	}
	/**
	 * Read only by init, where they are passed into the sub-filters it builds.
	 */
	private String defaultEncoding;
	private IConfigManager configManager;
	private LoadConfigService configLoadService;
	private XssProtector xssProtector;
	private boolean pipEnabled;
	


	/**
	 * Adds to the existing list and maps rather than replacing them, so anything set earlier
	 * through the setters stays ahead of these filters in the order.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
		// CharacterEncodingFilter
		final SimpleFilterWrapper characterEncodingFilterWrapper = new SimpleFilterWrapper(
				"characterEncodingFilter",
				new CharacterEncodingFilter(defaultEncoding, true));
		includingFilterMappings.put(characterEncodingFilterWrapper.getName(), Set.of("/*"));
		filters.add(characterEncodingFilterWrapper);
		
		// SessionIdAsRequestAttributeFilter
		final SessionIdAsRequestAttributeFilter sessionIdAsRequestAttributeFilter
				= new SessionIdAsRequestAttributeFilter("requestIdentifyingAttributesFilter");
		includingFilterMappings.put(sessionIdAsRequestAttributeFilter.getName(), Set.of("/*"));
		excludingFilterMappings.put(
				sessionIdAsRequestAttributeFilter.getName(), DefaultSecurityConfiguration.STATELESS_PUBLIC_PATHS);
		filters.add(sessionIdAsRequestAttributeFilter);
		
		// PipIdsAsRequestAttributeFilter
		if (this.pipEnabled) {
			final var pipIdsAsRequestAttributeFilter = new PipIdsAsRequestAttributeFilter("pipIdsAsRequestAttributeFilter");
			includingFilterMappings.put(pipIdsAsRequestAttributeFilter.getName(), Set.of("/*"));
			filters.add(pipIdsAsRequestAttributeFilter);
		}
		
		// AuthHeaderSessionFilter
		final AuthHeaderSessionFilter authHeaderSessionFilter
				= new AuthHeaderSessionFilter("authHeaderSessionFilter");
		// This pattern has no wildcard, so it matches only the exact path; "/api/2/auth/x" does
		// not match.
		includingFilterMappings.put(authHeaderSessionFilter.getName(), Set.of("/api/2/auth"));
		filters.add(authHeaderSessionFilter);
		
		// XSS filter
		final XssFilter xssFilter = new XssFilter(
				"xssFilter",
				xssProtector,
				XSS_PARAMETER_WHITELIST,
				Set.of("\"", ",", "'", "<![CDATA[<]]>", "<![CDATA[>]]>"));
		includingFilterMappings.put(xssFilter.getName(), Set.of("/*"));
		filters.add(xssFilter);
		
		// company logo
		final ConfigResourceLoaderFilter logoFilter = new ConfigResourceLoaderFilter(
				"logoFilter", "dravanix.layout.logos.companyLogo", configManager);
		includingFilterMappings.put(logoFilter.getName(),
				Set.of("/webui/static/logo.png"));
		filters.add(logoFilter);
		
		// company favicon
		final ConfigResourceLoaderFilter faviconFilter = new ConfigResourceLoaderFilter(
				"faviconFilter", "dravanix.layout.logos.favLogo", configManager);
			// Both paths are exact matches, so favicon requests below any other directory are not
			// served by this filter.
			includingFilterMappings.put(faviconFilter.getName(),
				Set.of("/favicon.ico", "/webui/static/favicon.ico"));
		filters.add(faviconFilter);
		
		// submitboxBackground
		final ConfigResourceLoaderFilter submitboxBackgroundFilter = new ConfigResourceLoaderFilter(
				"submitBoxBackgroundFilter",
				"dravanix.layout.submitbox.background", configManager);
		includingFilterMappings.put(submitboxBackgroundFilter.getName(),
				Set.of("/webui/static/submitboxBackground.png"));
		filters.add(submitboxBackgroundFilter);
		
		// SessionTimedOutFilter
		final SessionTimedOutFilter sessionTimedOutFilter
			= new SessionTimedOutFilter("sessionTimedOutFilter", configLoadService);
		// This is an extension pattern: "/webui/inbox.html" matches, while "/webui/inbox.htm" and
		// "/webui/INBOX.HTML" do not, because the comparison is case-sensitive and the extension
		// length must be equal.
		includingFilterMappings.put(sessionTimedOutFilter.getName(), Set.of("*.html"));
		excludingFilterMappings.put(sessionTimedOutFilter.getName(),
				Set.of("/secumails/download*", "/deliveryshare/shareRedirect.html",
						"/webui/startProcess.html", "/scim/v2/*", "/siem/v1/*"));
		filters.add(sessionTimedOutFilter);
		
		// RedirectFilter
		final RedirectFilter redirectFilter = new RedirectFilter("redirectFilter");
		redirectFilter.setRedirectMap(Map.of(
						"/webui/login.html", "/login",
						"/webui/inbox.html", "/secumails/inbox",
						"/download/*", "/secumails/download?deliveryUuid={1}",
						"/download/*/*", "/secumails/download?deliveryUuid={1}&signupToken={2}"));
		includingFilterMappings.put(redirectFilter.getName(), Set.of("/webui/login.html", "/webui/inbox.html", "/download/*"));
		filters.add(redirectFilter);
		
		// Start page redirect
		final var startPageRedirectFilter = new StartPageRedirectFilter("startPageRedirectFilter", configLoadService);
		// The path is taken relative to the context, so "/" matches only a request for the context
		// root itself.
		includingFilterMappings.put(startPageRedirectFilter.getName(), Set.of("/"));
		filters.add(startPageRedirectFilter);
		
		
		
		// replace a trailing ** with *
		includingFilterMappings.keySet().forEach(e -> includingFilterMappings.computeIfPresent(e,
				(filterName, urlPatterns) -> urlPatterns.stream()
						.map(this::replaceTrailingDoubleStarWildcard)
						.collect(Collectors.toSet())));
		excludingFilterMappings.keySet().forEach(e -> excludingFilterMappings.computeIfPresent(e,
				(filterName, urlPatterns) -> urlPatterns.stream()
						.map(this::replaceTrailingDoubleStarWildcard)
						.collect(Collectors.toSet())));
		
		
		// finally init the filters with the FilterConfig passed to the proxy
		for (final DravanixServletFilter filter : filters) {
			// Runs after the mappings are final, in registration order, and every sub-filter
			// receives the proxy's own FilterConfig.
			filter.init(filterConfig);
		}
	}



	private String replaceTrailingDoubleStarWildcard(final String s) {
		
		return s.endsWith("**")
				? s.substring(0, s.length() - 1)
				: s;
	}



	/**
	 * Matches all filters that have a filter mapping for the requested URL (and do not have the URL excluded) and
	 * creates a {@link FilterChain} for processing the request by those particular filters only.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		// A request that is not an HttpServletRequest fails here with a ClassCastException.
		final HttpServletRequest httpRequest = (HttpServletRequest) request;
		// Removes the context path from the raw URI. For example, URI "/app/webui/login.html" with
		// context "/app" gives "/webui/login.html". The URI is not decoded and contains no query
		// string.
		final String requestPath = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
		
		final List<Filter> relevantFilters = new ArrayList<>();
		
		this.filters.stream()
				.filter(f -> {
					// A filter without an inclusion set is skipped and logged on every request,
					// not only once.
					final Set<String> includingFilterMapping = includingFilterMappings.get(f.getName());
					if (includingFilterMapping == null || includingFilterMapping.isEmpty()) {
						log.warn("No filter mapping registered for filter '{}'!", f.getName());
						return false;
					}
					// Checked first, so one excluding match overrides any inclusion.
					if (isMappingExcluded(excludingFilterMappings.get(f.getName()), requestPath)) {
						return false;
					}
					
					return isMappingIncluded(includingFilterMapping, requestPath);
				})
				.forEachOrdered(relevantFilters::add);
		
		// The chain holds only the selected filters, together with the outer chain passed to this
		// filter.
		final FilterChain preparedFilterChain = createFilterChain(relevantFilters, chain);
		
		preparedFilterChain.doFilter(request, response);
	}
	
	/**
	 * A missing or empty exclusion set excludes nothing. Otherwise any single matching pattern is
	 * enough.
	 */
	private boolean isMappingExcluded(final Set<String> excludingFilterMapping, final String requestPath) {
		
		return excludingFilterMapping != null
				&& ! excludingFilterMapping.isEmpty()
				&& excludingFilterMapping.stream().anyMatch(p -> matchFiltersURL(p, requestPath));
	}



	/**
	 * A missing or empty set includes nothing. Otherwise any single matching pattern is enough.
	 */
	private boolean isMappingIncluded(final Set<String> includingFilterMapping, final String requestPath) {
		
		return includingFilterMapping != null
			&& ! includingFilterMapping.isEmpty()
			&& includingFilterMapping.stream().anyMatch(p -> matchFiltersURL(p, requestPath));
	}



	FilterChain createFilterChain(final List<Filter> filters, final FilterChain chain) {
		
		return new SimpleFilterChain(filters, chain);
	}



	@Override
	public void destroy() {
		
		// Filters are destroyed in the same order they were initialised, not in reverse order.
		filters.stream()
				.forEachOrdered(DravanixServletFilter::destroy);
	}
	
	/**
	 * Determines if a pattern of a filter mapping matches the given request path.
	 *
	 * @param testPath
	 * 				the URL pattern of the filter mapping
	 * @param requestPath
	 * 				the path of the current request
	 * @return {@code true} if a match occurs and the request should be filtered, {@code false} otherwise
	 */
	private static boolean matchFiltersURL(final String testPath, final String requestPath) {

		if (testPath == null) {
			return false;
		}

		// Match for exact path
		if (testPath.equals(requestPath)) {
			// Covers patterns without wildcards, such as "/api/2/auth" or "/".
			return true;
		}

		// Match for all paths
		if ("/*".equals(testPath)) {
			return true;
		}

		// Matches for directory matches (e.g. /api/2/* )
		if (testPath.endsWith("/*")) {
			if (testPath.regionMatches(0, requestPath, 0, testPath.length() - 2)) {
				if (requestPath.length() == testPath.length() - 2) {
					// The request path is the directory itself
					return true;
				}
				// The prefix must end at a path boundary, so a slash must follow it
				return '/' == requestPath.charAt(testPath.length() - 2);
			}
			return false;
		}

		// Matches for extension matches (e.g. for *.html)
		if (testPath.startsWith("*.")) {
			// For example, with "*.html" and "/webui/a.html", lastSlash is 6 and lastDot is 8. The
			// extension length 13-8=5 equals 6-1. Then "html" is compared with "html", so the path
			// matches. A path with no slash, or with its last dot before the last slash, never
			// matches.
			final int lastSlash = requestPath.lastIndexOf('/');
			final int lastDot = requestPath.lastIndexOf('.');

			// The dot must be found AFTER the last slash, must not be the last character
			// and the extension must have the same length as the one of the pattern
			if (lastSlash >= 0 && lastDot > lastSlash
					&& lastDot != requestPath.length() - 1
					&& (requestPath.length() - lastDot) == (testPath.length() - 1)) {
				return testPath.regionMatches(2, requestPath, lastDot + 1, testPath.length() - 2);
			}
			return false;
		}

		// No match
		return false;
	}

}
