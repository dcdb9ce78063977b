/*
 * Turns names into URL path segments and absolute URLs into server-relative paths.
 */
package com.dravanix.server.rest;

import com.dravanix.util.StringUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class UrlUtil {

    /**
     * Anything that is neither a letter, a combining mark, a digit nor '_' separates words.
     */
    private static final Pattern WORD_SEPARATORS = Pattern.compile("[^\\p{L}\\p{M}\\p{N}_]+");

    /**
     * A URI scheme such as "https:" at the start of the value.
     */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    private UrlUtil() {
    }

    /**
     * Makes a path segment from a name: each word goes through StringUtil.convertToAlphaNumeric
     * and the words are joined with '-'. "Tax Return" gives "Tax-Return", "Müller / Söhne" gives
     * "Mueller-Soehne"; null gives null, and a name without any convertible character gives "".
     */
    public static String convertToValidURLPart(String name) {
        if (name == null) {
            return null;
        }
        return Arrays.stream(WORD_SEPARATORS.split(name))
                .map(StringUtil::convertToAlphaNumeric)
                .filter(Objects::nonNull)
                .filter(word -> !word.isEmpty())
                .collect(Collectors.joining("-"));
    }

    /**
     * Drops scheme and host so only the server-relative part (path, query, fragment) is left,
     * always starting with exactly one '/'. Backslashes count as slashes, as browsers read them,
     * so the result can never point at another host. "https://host:8443/a/b?c=1" and
     * "//host/a/b?c=1" give "/a/b?c=1", "a/b" gives "/a/b", "https://host" gives "/"; null gives
     * null.
     */
    public static String stripHostPartFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String rest = url.trim().replace('\\', '/');
        rest = SCHEME.matcher(rest).replaceFirst("");
        if (rest.startsWith("//")) {
            // The authority runs up to the first '/', '?' or '#' after the leading slashes.
            int end = indexOfAny(rest, 2, '/', '?', '#');
            rest = end < 0 ? "" : rest.substring(end);
        }
        // Leading slashes are collapsed so the result is never protocol-relative.
        rest = rest.replaceFirst("^/+", "");
        return "/" + rest;
    }

    private static int indexOfAny(String value, int from, char... chars) {
        for (int i = from; i < value.length(); i++) {
            char c = value.charAt(i);
            for (char candidate : chars) {
                if (c == candidate) {
                    return i;
                }
            }
        }
        return -1;
    }
}
