/*
 * Builds the links the server puts into mails and redirects: a path of the server followed by its
 * query parameters, each name and value URL-encoded.
 */
package com.dravanix.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class LinkUtil {

    private LinkUtil() {
    }

    /**
     * The parameters follow in the order of their names, so the same map always gives the same
     * link: {@code "/login"} with {@code {processTicket="a b", continue="/x"}} gives
     * {@code "/login?continue=%2Fx&processTicket=a+b"}. Without parameters the path stays as it is.
     */
    public static String buildUriWithParameters(String path, Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return path;
        }
        String query = new TreeMap<>(parameters).entrySet().stream()
                .map(parameter -> encode(parameter.getKey()) + "=" + encode(parameter.getValue()))
                .collect(Collectors.joining("&"));
        return path + (path.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
