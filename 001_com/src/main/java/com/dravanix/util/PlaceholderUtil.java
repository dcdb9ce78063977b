/*
 * Fills placeholders such as "{1}" into a text from a map of values in one pass, so filled-in
 * values are not searched again; a placeholder whose name is not in the map stays as it is.
 */
package com.dravanix.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaceholderUtil {

	private PlaceholderUtil() {
	}

	public static String replace(String prefix, String suffix, String text, Map<String, String> values) {
		return Pattern.compile(Pattern.quote(prefix) + "(.*?)" + Pattern.quote(suffix)).matcher(text)
				.replaceAll(m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
	}
}
