package com.dravanix.server.security.crosssite;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Masks a request URI for log entries, per segment:
 *
 * <ul>
 * 	<li>only segments of {@code A-Za-z0-9-} with at most 36 characters and an optional suffix {@code .html} are kept</li>
 * 	<li>every other non-empty segment is replaced by {@code *}</li>
 * </ul>
 */
final class LoggablePath {

	private static final String MASK = "*";

	private static final Pattern SAFE_SEGMENT = Pattern.compile("[A-Za-z0-9-]{1,36}(\\.html)?");

	private LoggablePath() {
	}

	static String of(String requestUri) {
		if (requestUri == null) {
			return "";
		}
		// A limit of -1 keeps trailing empty segments, so /api/ stays /api/ instead of losing its
		// final slash.
		return Arrays.stream(requestUri.split("/", -1))
			.map(LoggablePath::segment)
			.collect(Collectors.joining("/"));
	}

	private static String segment(String segment) {
		return segment.isEmpty() || SAFE_SEGMENT.matcher(segment).matches() ? segment : MASK;
	}
}
