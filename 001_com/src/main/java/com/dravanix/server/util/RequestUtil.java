/*
 * Builds URLs and paths from servlet requests, strips session ids and parameters from URIs, parses
 * query strings, and renders requests and headers as log text with link tokens, sensitive header
 * values and cookie values hidden. getResourcePath feeds both the query-string cache and the log
 * formatters. The cache lives in the HTTP session and is created on first use, so
 * getOrUpdateCachedQueryString can recall a page's parameters when a later GET carries only the
 * language parameter.
 */
package com.dravanix.server.util;

import com.dravanix.util.HeaderUtil;
import com.dravanix.util.PathUtil;
import com.dravanix.util.Stage;
import com.dravanix.util.Stages;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.web.csrf.CsrfToken;

public class RequestUtil {

	/**
	 * Session attribute key under which getQueryStringCache keeps the map from resource path to
	 * its last known query string.
	 */
	public static final String SESSION_ATTR_QUERY_STRING_CACHE = "DRAVANIX_QUERY_STRING_CACHE";
	private static final String POST = "post";

	public static final String LANG_REQUEST_PARAM = "lang";
	/**
	 * Matches the language parameter with an optional leading separator and exactly two value
	 * characters, e.g. "&lang=de"; only the first two value characters are part of a match.
	 */
	private static final Pattern LANG_PARAM = Pattern.compile("[&?]?" + LANG_REQUEST_PARAM + "=.{2}");

	/**
	 * Matches the segment right after either public-link prefix, unless that segment is "entries"
	 * followed by a slash or the end; the segment stops at a slash or semicolon. For
	 * "/securooms/public/Ab3x/entries" group 1 is "/securooms/public" and the match ends before
	 * "/entries".
	 */
	private static final Pattern PUBLIC_LINK_TOKEN_IN_PATH = Pattern.compile(
			"(" + Pattern.quote("/api/dataroom/v1/publiclink") + "|/securooms/public)" + "/" + "(?!entries(?:/|$))[^/;]+");

	/**
	 * Matches percent escapes that decode to ASCII digits or letters only: %30-%39, %41-%5A and
	 * %61-%7A, e.g. "%41" but not "%2F".
	 */
	private static final Pattern PERCENT_ENCODED_ALPHANUMERIC = Pattern.compile("%(3\\d|[46][1-9a-fA-F]|[57][0-9aA])");

	/**
	 * Lower-case names; headersToLogString lowercases each incoming name before the lookup, so
	 * matching is case-insensitive.
	 */
	private static final Set<String> SENSITIVE_HEADER_NAMES = Set.of(
			"authorization", "proxy-authorization", "cookie", "set-cookie",
			"x-auth-token", "x-csrf-token", "x-xsrf-token", "x-api-key", "x-peer-token",
			"x-forwarded-for", "x-real-ip", "forwarded", "cf-connecting-ip", "true-client-ip");

	private static final String REDACTED_VALUE = "***";

	private RequestUtil() {
	}

	public static String getBaseUrl(HttpServletRequest request) {
		StringBuilder url = new StringBuilder();
		String scheme = request.getScheme();
		int port = request.getServerPort();

		url.append(scheme).append("://").append(request.getServerName());
		if (("http".equals(scheme) && port != 80) || ("https".equals(scheme) && port != 443)) {
			url.append(':').append(port);
		}
		url.append(request.getContextPath());
		return url.toString();
	}

	/**
	 * Cuts the context path off the front of the request URI by length, after both have had the
	 * same slash handling, so it relies on the URI starting with the context path: URI "/app/x/y"
	 * with context "/app" leaves what follows "/app", handled once more.
	 */
	public static String getResourcePath(HttpServletRequest request) {
		String servletPath = normalizePathSlashes(request.getRequestURI());
		servletPath = servletPath.substring(normalizePathSlashes(request.getContextPath()).length());
		return normalizePathSlashes(servletPath);
	}

	public static String getResourcePath(HttpServletRequest request, boolean appendParams,
			boolean excludeLanguageParameter) {
		String path = getResourcePath(request);
		if (appendParams) {
			final String queryString = getQueryString(request, excludeLanguageParameter);
			if (StringUtils.isNotEmpty(queryString)) {
				path += "?" + queryString;
			}
		}
		return path;
	}

	public static String getUrlFilename(HttpServletRequest req) {
		String requestUrl = req.getRequestURL().toString();
		int pos = requestUrl.lastIndexOf('/');
		if (pos == -1) {
			return requestUrl;
		}
		if (pos == (requestUrl.length() - 1)) {
			return null;
		}
		return requestUrl.substring(pos + 1);
	}

	private static String normalizePathSlashes(String path) {
		return PathUtil.checkSlashes(path, true);
	}

	public static boolean hasParameter(HttpServletRequest request, String key) {
		return request.getParameter(key) != null;
	}

	/**
	 * 
	 * @param request
	 * @param excludeLanguageParameter
	 *            True to exclude the language parameter.
	 * @return All request parameters as a string. If null is passed for the
	 *         request, an empty string will be returned.
	 */
	public static String getQueryString(HttpServletRequest request, boolean excludeLanguageParameter) {
		if (request == null) {
			return "";
		}

		String result = request.getQueryString();
		if (StringUtils.isEmpty(result)) {
			return "";
		}
		// Removes every lang=xx together with its preceding separator, then drops a leading
		// ampersand left when lang came first: "a=1&lang=de&b=2" becomes "a=1&b=2", and
		// "lang=de&b=2" becomes "&b=2" and then "b=2".
		if (excludeLanguageParameter) {
			final Matcher langMatcher = LANG_PARAM.matcher(result);
			result = langMatcher.replaceAll("").trim();
			if (result.startsWith("&")) {
				return result.substring(1);
			} else {
				return result;
			}
		} else {
			return result;
		}
	}

	/**
	 * Joins the base URL without its trailing slash to the servlet path with a leading slash, then
	 * writes each parameter as key=value followed by "&", without URL encoding. The public
	 * overload passes null, so it never adds a query part.
	 */
	private static String getUrl(HttpServletRequest request, String servlet, Map<String, Object> params) {
		String serverName = getBaseUrl(request);
		String path = PathUtil.addStartingSlash(servlet);
		StringBuilder url = new StringBuilder(PathUtil.removeEndingSlash(serverName) + path);
		if (params != null && !params.isEmpty()) {
			url.append("?");
			params.entrySet().forEach(entry -> url.append(entry.getKey()).append("=").append(entry.getValue()).append("&"));
		}
		return url.toString();
	}

	public static String getUrl(HttpServletRequest request, String servlet) {
		return getUrl(request, servlet, null);
	}

	/**
	 * Cuts out everything from ";jsessionid" up to the first "?", keeping the query string:
	 * "/a;jsessionid=X?b=1" becomes "/a?b=1" and "/a;jsessionid=X" becomes "/a".
	 */
	public static String removeJsessionIdFromRequestUri(String requestUri) {
		int jsessionIdIndex = requestUri.indexOf(";jsessionid");
		if (jsessionIdIndex != -1) {
			final String uriAndSessionId = requestUri.substring(0, jsessionIdIndex);
			int requestParamsIndex = requestUri.indexOf('?');
			if (requestParamsIndex != -1) {
				// session + params
				requestUri = uriAndSessionId + requestUri.substring(requestParamsIndex);
			} else {
				// only session
				requestUri = uriAndSessionId;
			}
		}
		return requestUri;
	}

	public static String removeRequestParams(String requestUri) {
		int requestParamsIndex = requestUri.indexOf('?');
		if (requestParamsIndex != -1) {
			// strip params
			requestUri = requestUri.substring(0, requestParamsIndex);
		}
		return requestUri;
	}

	/**
	 * 
	 * @param request
	 * @param addLangParameter
	 *            False if language parameter should be excluded.
	 * @return A query string for non-GET requests, get the cache for GET
	 */
	public static String getOrUpdateCachedQueryString(HttpServletRequest request, boolean addLangParameter) {
		// The cache is keyed by the resource path without parameters, one entry per path per
		// session; getting it creates a session if none exists.
		Map<String, String> cache = getQueryStringCache(request);
		String pathAndParams = getResourcePath(request);

		// Non-GET requests never touch the cache and return their current query string, with lang
		// removed unless addLangParameter is true.
		if (!"GET".equals(request.getMethod())) {
			final String queryString = getQueryString(request, !addLangParameter);
			return queryString == null ? "" : queryString;
		}
		// get
		// no language selected
		if (!hasParameter(request, LANG_REQUEST_PARAM)) {
			// Without lang the raw query string, possibly null, is remembered for this path and
			// returned, with null turned into "".
			final String query = request.getQueryString();
			cache.put(pathAndParams, query);
			return query == null ? "" : query;
		}
		// language request parameter given
		if (request.getParameterMap().size() > 1) {
			// ---> paramcount > 1 = potentially the lang request param was
			// appended to the query string before the redirect
			// this query string can then be put into the cache
			cache.put(pathAndParams, getQueryString(request, true));
		}
		// Lang is present here. With other parameters too, the query minus lang has just replaced
		// the entry; with lang alone an earlier GET's entry is reused. Example: GET /x?a=1 caches
		// "a=1", then GET /x?lang=de returns "a=1&lang=de", or "a=1" when addLangParameter is
		// false.
		String queryString = cache.get(pathAndParams);
		// An empty entry (none cached, or a cached null) falls back to the raw query, here
		// "lang=..", or to "" when the language is not wanted.
		if (StringUtils.isEmpty(queryString)) {
			// no query string in the cache
			return addLangParameter ? request.getQueryString() : "";
		} else {
			// append correct language request param if necessary
			return addLangParameter ? queryString + '&' + LANG_REQUEST_PARAM + '=' + request.getParameter(LANG_REQUEST_PARAM) : queryString;
		}
	}

	/**
	 * Splits on "&" and then "=" without URL decoding; a pair with no "=", with an empty value or
	 * with several "=" gets a null value, e.g. "a=1=2" and "a=" both yield key "a" with null.
	 * Identical pairs collapse in the set.
	 */
	public static Set<RequestParameter> convertQueryStringToSet(String queryString) {
		Set<RequestParameter> result = new HashSet<>();
		if (StringUtils.isEmpty(queryString)) {
			return result;
		}
		if (queryString.startsWith("?")) {
			queryString = queryString.substring(1);
		}
		final String[] parameterPairs = queryString.split("&");
		for (String parameter : parameterPairs) {
			final String[] split = parameter.split("=");
			final String key = split[0];
			String value = null;
			if (split.length == 2) {
				value = split[1];
			}
			result.add(new RequestParameter(key, value));
		}
		return result;
	}

	/**
	 * Retrieves cache from session.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> getQueryStringCache(HttpServletRequest request) {
		// request.getSession() creates a session when none exists; the new map is stored once and
		// later puts go into that same map object.
		Map<String, String> cache = (Map<String, String>) request.getSession().getAttribute(SESSION_ATTR_QUERY_STRING_CACHE);
		if (cache == null) {
			cache = new LinkedHashMap<>();
			request.getSession().setAttribute(SESSION_ATTR_QUERY_STRING_CACHE, cache);
		}
		return cache;
	}

	public static String requestToCompactLogString(HttpServletRequest request) {
		return "{" + "url=" + sanitizePathForLog(getResourcePath(request)) + ", " + "method=" + request.getMethod() + ", " + "sessionId="
				+ abbreviatedSessionId(request) + ", " + "serverName=" + HeaderUtil.sanitizeForLog(request.getServerName()) + "}";
	}

	/**
	 * getSession(false) keeps logging from creating a session; without one "no session" is logged.
	 */
	private static String abbreviatedSessionId(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session != null ? SessionUtil.abbreviateSessionId(session.getId()) : "no session";
	}

	private static String sanitizePathForLog(String rawPath) {
		String sanitized = HeaderUtil.sanitizeForLog(rawPath);
		if (sanitized == null) {
			return null;
		}
		sanitized = PERCENT_ENCODED_ALPHANUMERIC.matcher(sanitized)
				.replaceAll(m -> Character.toString(Integer.parseInt(m.group(1), 16)));
		return PUBLIC_LINK_TOKEN_IN_PATH.matcher(sanitized).replaceAll("$1/" + REDACTED_VALUE);
	}

	/**
	 * Every field is followed by ", " and, when newLine is true, a line separator; null values
	 * print as "null". Path fields go through sanitizePathForLog and the user agent through
	 * HeaderUtil.sanitizeUserAgent.
	 */
	public static String requestToLogString(HttpServletRequest request, boolean newLine) {
		String lineFeed = newLine ? System.lineSeparator() : "";
		StringBuilder sb = new StringBuilder(512);
		sb.append('{').append(lineFeed);
		appendField(sb, "url", sanitizePathForLog(getResourcePath(request)), lineFeed);
		appendField(sb, "sessionId", abbreviatedSessionId(request), lineFeed);
		appendField(sb, "user-agent", HeaderUtil.sanitizeUserAgent(request.getHeader("User-Agent")), lineFeed);
		appendField(sb, "authType", request.getAuthType(), lineFeed);
		appendField(sb, "characterEncoding", request.getCharacterEncoding(), lineFeed);
		appendField(sb, "contentLength", request.getContentLength(), lineFeed);
		appendField(sb, "contentType", request.getContentType(), lineFeed);
		appendField(sb, "contextPath", request.getContextPath(), lineFeed);

		appendField(sb, "localAddr", request.getLocalAddr(), lineFeed);
		appendField(sb, "localName", request.getLocalName(), lineFeed);
		appendField(sb, "localPort", request.getLocalPort(), lineFeed);
		appendField(sb, "method", request.getMethod(), lineFeed);
		appendField(sb, "pathInfo", sanitizePathForLog(request.getPathInfo()), lineFeed);
		appendField(sb, "pathTranslated", sanitizePathForLog(request.getPathTranslated()), lineFeed);

		appendField(sb, "protocol", request.getProtocol(), lineFeed);
		appendField(sb, "requestURI", sanitizePathForLog(request.getRequestURI()), lineFeed);
		appendField(sb, "scheme", request.getScheme(), lineFeed);
		appendField(sb, "serverName", request.getServerName(), lineFeed);
		appendField(sb, "serverPort", request.getServerPort(), lineFeed);
		appendField(sb, "servletPath", sanitizePathForLog(request.getServletPath()), lineFeed);
		appendField(sb, "locale", request.getLocale(), lineFeed);

		// Only cookie names are logged, comma-separated, never their values; the part is skipped
		// when the request has no cookies.
		if (request.getCookies() != null) {
			sb.append("cookies=");
			sb.append(Arrays.stream(request.getCookies()).map(Cookie::getName).collect(Collectors.joining(",")));
		}

		sb.append('}');
		return sb.toString();
	}

	private static void appendField(StringBuilder sb, String name, Object value, String lineFeed) {
		sb.append(name).append('=').append(value).append(", ").append(lineFeed);
	}

	public static String headersToLogString(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		final Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			final String name = headerNames.nextElement();
			sb.append("[").append(HeaderUtil.sanitizeForLog(name)).append("=");
			// Sensitive names get "***" in place of their value; other values are sanitized. A
			// header sent several times shows only the first value, as getHeader returns.
			if (name != null && SENSITIVE_HEADER_NAMES.contains(name.toLowerCase(Locale.ROOT))) {
				sb.append(REDACTED_VALUE);
			} else {
				sb.append(HeaderUtil.sanitizeForLog(request.getHeader(name)));
			}
			sb.append("], ");
		}
		sb.append('}');
		return sb.toString();
	}

	public static Set<RequestParameter> extractGETParametersFromRequest(HttpServletRequest request) {
		return convertQueryStringToSet(request.getQueryString());
	}

	/**
	 * Compares case-insensitively, so "POST" and "post" both count.
	 */
	public static boolean isPOSTRequest(final HttpServletRequest request) {
		return POST.equalsIgnoreCase(request.getMethod());
	}

	/**
	 * Reads the token held in an existing session under "anticsrfparam"; returns null without a
	 * session or token and never creates a session.
	 */
	public static String getCsrfToken(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		final CsrfToken attribute = session != null ?
				(CsrfToken) session.getAttribute("anticsrfparam") :
				null;
		return attribute != null ? attribute.getToken() : null;
	}

	/**
	 * Needs an existing session, as getSession(false) is dereferenced directly. The stored text is
	 * removed before any check, so each stored text can be tried once, even when blank input
	 * returns false.
	 */
	public static boolean validateKaptcha(HttpServletRequest request, String captchaInput) {
		HttpSession session = request.getSession(false);
		final String captchaText = (String) session.getAttribute("KAPTCHA_SESSION_KEY");
		session.removeAttribute("KAPTCHA_SESSION_KEY");
		if (StringUtils.isBlank(captchaInput)) {
			return false;
		}
		if (Stages.isStage(Stage.TESTING) && "AAAAAA".equals(captchaInput)) {
			return true;
		}
		return StringUtils.equals(captchaText, captchaInput);
	}

	/**
	 * Lombok generates accessors, equals and hashCode over key and value, which lets
	 * convertQueryStringToSet drop duplicates in a HashSet.
	 */
	@Data
	@AllArgsConstructor
	public static class RequestParameter implements Serializable {

		private static final long serialVersionUID = 1698564971371957468L;

		private String key;
		private String value;

	}

}
