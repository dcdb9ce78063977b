/*
 * Matches paths against wildcard patterns: '*' stands for any characters within one path segment,
 * '**' for any characters across segments. A match answers the whole path under "0" and each
 * wildcard's value under "1", "2", ... in pattern order; no match answers an empty map.
 */
package com.dravanix.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class WildcardMatcherUtil {

	private WildcardMatcherUtil() {
	}

	public static Map<String, String> match(String pattern, String path) {
		var matcher = toRegex(pattern).matcher(path);
		var result = new HashMap<String, String>();
		if (matcher.matches()) {
			for (int group = 0; group <= matcher.groupCount(); group++) {
				result.put(String.valueOf(group), matcher.group(group));
			}
		}
		return result;
	}

	private static Pattern toRegex(String pattern) {
		var regex = new StringBuilder();
		int literalStart = 0;
		for (int i = 0; i < pattern.length(); i++) {
			if (pattern.charAt(i) == '*') {
				regex.append(Pattern.quote(pattern.substring(literalStart, i)));
				boolean anySegments = i + 1 < pattern.length() && pattern.charAt(i + 1) == '*';
				regex.append(anySegments ? "(.*)" : "([^/]*)");
				i += anySegments ? 1 : 0;
				literalStart = i + 1;
			}
		}
		return Pattern.compile(regex.append(Pattern.quote(pattern.substring(literalStart))).toString());
	}
}
