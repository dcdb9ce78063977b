/*
 * Tells REST calls from browser calls, so handlers can answer the one with a status and a JSON body
 * and the other with a redirect or a page. A request is a REST call when it targets the REST API
 * below "/api", or when its Accept header asks for JSON, as script clients on other paths (the
 * login, GraphQL, uploads) do.
 */
package com.dravanix.server.rest;

import com.dravanix.server.util.RequestUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

import org.springframework.http.HttpHeaders;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;

public final class RestUtil {

    /**
     * "/api" itself or anything below it, with or without path parameters: "/api", "/api/2/user"
     * and "/api;v=1/x" match, "/apidocs" does not.
     */
    private static final Pattern REST_API_PATH = Pattern.compile("^/api(?:[/;].*)?$");

    private static final String JSON = "json";

    private RestUtil() {
    }

    /**
     * True when the request targets the REST API or its Accept header names a JSON type, see
     * {@link #isRequestingRestApi(HttpServletRequest)} and {@link #acceptsJson(HttpServletRequest)}.
     */
    public static boolean isRestCall(HttpServletRequest request) {
        return isRequestingRestApi(request) || acceptsJson(request);
    }

    /**
     * True when the path after the context path is "/api" or lies below it. Repeated and trailing
     * slashes are ignored, so "//api/" counts.
     */
    public static boolean isRequestingRestApi(HttpServletRequest request) {
        return REST_API_PATH.matcher(RequestUtil.getResourcePath(request)).matches();
    }

    /**
     * True when the first Accept header lists application/json or a "+json" type with a quality
     * above 0. Wildcard types, which browsers send for page loads, do not count, and an unparsable
     * header is no JSON request.
     */
    private static boolean acceptsJson(HttpServletRequest request) {
        String accept = request.getHeader(HttpHeaders.ACCEPT);
        if (accept == null || accept.isBlank()) {
            return false;
        }
        try {
            return MediaType.parseMediaTypes(accept).stream()
                    .filter(mediaType -> !mediaType.isWildcardType() && !mediaType.isWildcardSubtype())
                    .filter(mediaType -> mediaType.getQualityValue() > 0)
                    .anyMatch(mediaType -> JSON.equals(mediaType.getSubtype())
                            || JSON.equals(mediaType.getSubtypeSuffix()));
        } catch (InvalidMediaTypeException e) {
            return false;
        }
    }
}
