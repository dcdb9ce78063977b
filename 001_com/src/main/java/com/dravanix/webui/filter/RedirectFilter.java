/*
 * Sends matching requests to a configured redirect target, or passes them on down the filter
 * chain. Patterns come from setRedirectMap, where a key may hold several space-separated patterns.
 * Each request's resource path (an empty one counts as "/") is tried against every pattern. On the
 * first match, the captured placeholders are filled into the target and the incoming query string
 * is carried over. The result is sent as a redirect only if it stays under the request's base URL;
 * otherwise the response is 400. Delivery signup tokens are masked before the paths are logged.
 */
package com.dravanix.webui.filter;

import com.dravanix.server.util.RequestUtil;
import com.dravanix.util.PathUtil;
import com.dravanix.util.PlaceholderUtil;
import com.dravanix.util.WildcardMatcherUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

/**
 * Filter checks the redirectMap using matching of request resource path.
 * If match found, resource is redirected to the new location.
 */
@Log4j2
public class RedirectFilter extends DravanixServletFilter {
	/**
	 * Delimiters for placeholder names in redirect targets, filled from the values
	 * WildcardMatcherUtil captured.
	 */
	private static final String PREFIX = "{";
	private static final String SUFFIX = "}";
	private static final String REDACTED = "[REDACTED]";
	/**
	 * Keeps "/download/<segment>/" and masks the next segment. For example, "/download/abc/tok1/f"
	 * becomes "/download/abc/[REDACTED]/f".
	 */
	private static final Pattern DELIVERY_SIGNUP_PATH_TOKEN = Pattern.compile("(/download/[^/?#]+/)[^/?#]+(?=/|[?#]|$)");
	/**
	 * Case-insensitive, and masks the value up to the next '&' or '#'. For example,
	 * "?signupToken=xyz&a=1" becomes "?signupToken=[REDACTED]&a=1".
	 */
	private static final Pattern SIGNUP_TOKEN_QUERY = Pattern.compile("(?i)(signupToken=)[^&#]*");

	/**
	 * Maps a slash-normalized pattern to its target. HashMap iteration order is not insertion
	 * order, so if several patterns match a path, which one wins is not fixed.
	 */
	private final Map<String, String> redirectMap = new HashMap<>();

	public RedirectFilter(String name) {
		super(name);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		var r = (HttpServletRequest)request;
		String resourcePath = RequestUtil.getResourcePath(r);
		if ("".equals(resourcePath)) { // An empty resource path means the root.
			resourcePath = "/";
		}

		for (String redirectPattern : redirectMap.keySet()) {
			Map<String, String> map = WildcardMatcherUtil.match(redirectPattern, resourcePath);
			// An empty capture map is treated as no match; the first non-empty result ends the
			// loop and the chain is not called.
			if (!map.isEmpty()) {
				handleRedirect(r, (HttpServletResponse)response, redirectMap.get(redirectPattern), map);
				return;
			}
		}

		chain.doFilter(request, response);
	}

	protected void handleRedirect(HttpServletRequest request, HttpServletResponse response,
								  String redirectPath, Map<String, String> placeholderMap) throws IOException {
		// Placeholders are substituted before the query is handled, so a captured value that
		// contains '?' counts toward the single-'?' check below.
		redirectPath = PlaceholderUtil.replace(PREFIX, SUFFIX, redirectPath, placeholderMap);
		String query = request.getQueryString();
		if (query == null) {
			query = "";
		} else {
			query = "?" + query;
			// With an incoming query, the target's own query is appended after '&'. String.split
			// drops trailing empty strings, so a target ending in a lone '?' also gives one part
			// and is rejected.
			if (redirectPath.contains("?")) {
				String [] redirectPathParts = redirectPath.split("\\?");
				if (redirectPathParts.length !=2) {
					throw new IllegalArgumentException("Redirect path [" + redirectPath + "] contains more than one [?] characters!");
				}
				redirectPath = redirectPathParts[0];
				query += "&" + redirectPathParts[1];
			}
		}

		String baseUrl = RequestUtil.getBaseUrl(request);
		String redirect = PathUtil.mergePathParts(new String[]{baseUrl, redirectPath}, false);
		// The source path and the target are both masked, because either may carry a signup token.
		logRedirect(redactDeliverySignUpToken(RequestUtil.getResourcePath(request)), redactDeliverySignUpToken(redirect));
		String target = redirect + query;
		if (isWithinBaseUrl(target, baseUrl)) {
			response.sendRedirect(target);
		} else {
			log.warn("Refusing a redirect that leaves the request origin.");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	// A redirect must stay inside the request's own base URL, otherwise it would be an open redirect.
	static boolean isWithinBaseUrl(String target, String baseUrl) {
		if (!target.startsWith(baseUrl)) {
			return false;
		}
		// An exact match with nothing after the base is allowed.
		if (target.length() == baseUrl.length()) {
			return true;
		}
		char next = target.charAt(baseUrl.length());
		return next == '/' || next == '?' || next == '#';
	}

	private static String redactDeliverySignUpToken(String url) {
		String redacted = DELIVERY_SIGNUP_PATH_TOKEN.matcher(url).replaceAll("$1" + REDACTED);
		return SIGNUP_TOKEN_QUERY.matcher(redacted).replaceAll("$1" + REDACTED);
	}

	/**
	 * Replaces the whole mapping each time. Each space-separated pattern in a key gets the same
	 * target, and a repeated pattern keeps the target of the last entry processed.
	 */
	public void setRedirectMap(Map<String, String> map) {
		redirectMap.clear();
		for (Map.Entry<String,String> entry : map.entrySet()) {
			String url = entry.getKey();
			String redirect = PathUtil.checkStartingSlash(entry.getValue(), false);
			String [] urlParts = url.split(" ");
			for (String urlPart : urlParts) {
				urlPart = PathUtil.checkStartingSlash(urlPart, true);
				redirectMap.put(urlPart, redirect);
			}
		}
	}
}
