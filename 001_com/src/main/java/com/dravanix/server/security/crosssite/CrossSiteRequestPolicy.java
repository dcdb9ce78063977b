/*
 * Classifies a request into a CrossSiteVerdict from its method and its Sec-Fetch-Site and Origin
 * headers, checked in a fixed order where the first match wins. Trusted origins are normalized
 * once in the constructor, and each request's Origin goes through the same normalize before the
 * set lookup.
 */
package com.dravanix.server.security.crosssite;

import com.dravanix.util.HeaderUtil;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Pure decision logic of the cross-site request gate, free of Servlet and Spring types
 * (Sec-Fetch-Site is a Fetch Standard request metadata header).
 * <p>
 * Decision behaviour:
 * </p>
 * <ol>
 * 	<li>safe HTTP methods are read only per HTTP specification, therefore they pass through</li>
 * 	<li>{@code Sec-Fetch-Site: same-origin} comes from within the app and passes</li>
 * 	<li>{@code Sec-Fetch-Site: none}, a user gesture such as typing a URL or following a bookmark, not attacker controlled and therefore always allowed</li>
 * 	<li>neither {@code Sec-Fetch-Site} nor {@code Origin}: no browser context, allowed</li>
 * 	<li>otherwise the {@code Origin} comparison decides</li>
 * </ol>
 */
public final class CrossSiteRequestPolicy {

	/**
	 * Compared after upper-casing with Locale.ROOT, so a lower-case get is treated as safe as
	 * well.
	 */
	private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

	/** Literal origin the browser reports for opaque origins (sandboxed iframes) */
	private static final String OPAQUE_ORIGIN = "null";

	private final Set<String> trustedOrigins;

	/**
	 * Origin comparison with normalized scheme and host (default port stripped),
	 * so the configuration may contain full URLs like the CORS allowed origins.
	 */
	public CrossSiteRequestPolicy(Collection<String> trustedOriginsOrUrls) {
		// Each entry goes through HeaderUtil.extractOrigin and then normalize, so configured
		// values and request headers are compared in one form.
		this.trustedOrigins = trustedOriginsOrUrls.stream()
			.filter(StringUtils::isNotBlank)
			.map(HeaderUtil::extractOrigin)
			.map(CrossSiteRequestPolicy::normalize)
			.collect(Collectors.toUnmodifiableSet());
	}

	public CrossSiteVerdict evaluate(String method, @Nullable String secFetchSite, @Nullable String origin) {
		if (SAFE_METHODS.contains(method.toUpperCase(Locale.ROOT))) {
			return CrossSiteVerdict.SAFE_METHOD;
		}
		if ("same-origin".equals(secFetchSite)) {
			return CrossSiteVerdict.SAME_ORIGIN;
		}
		if ("none".equals(secFetchSite)) {
			return CrossSiteVerdict.USER_INITIATED;
		}
		// Both must be missing; with Sec-Fetch-Site cross-site and no Origin, evaluateOrigin
		// returns UNTRUSTED_ORIGIN instead.
		if (secFetchSite == null && StringUtils.isEmpty(origin)) {
			return CrossSiteVerdict.NO_BROWSER_CONTEXT;
		}
		// Cross-site or no Sec-Fetch-Site: the Origin header decides
		return evaluateOrigin(origin);
	}

	private CrossSiteVerdict evaluateOrigin(@Nullable String origin) {
		if (StringUtils.isEmpty(origin)) {
			return CrossSiteVerdict.UNTRUSTED_ORIGIN;
		}
		// Checked before the set lookup, so Origin null yields OPAQUE_ORIGIN even if a configured
		// entry normalizes to the same text.
		if (OPAQUE_ORIGIN.equals(origin)) {
			return CrossSiteVerdict.OPAQUE_ORIGIN;
		}
		return trustedOrigins.contains(normalize(origin)) ? CrossSiteVerdict.TRUSTED_ORIGIN : CrossSiteVerdict.UNTRUSTED_ORIGIN;
	}

	private static String normalize(String origin) {
		String normalized = StringUtils.removeEnd(origin.trim(), "/").toLowerCase(Locale.ROOT);
		if (normalized.startsWith("https://")) {
			return StringUtils.removeEnd(normalized, ":443");
		}
		if (normalized.startsWith("http://")) {
			return StringUtils.removeEnd(normalized, ":80");
		}
		// Other schemes keep their port and are only trimmed, lower-cased and stripped of one
		// trailing slash.
		return normalized;
	}
}
