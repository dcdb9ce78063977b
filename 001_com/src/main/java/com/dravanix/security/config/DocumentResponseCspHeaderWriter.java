/*
 * Adds a Content-Security-Policy header only to responses that look like documents, leaving it off
 * 304 replies, requests the exempt matcher accepts, and asset content types. The decision uses the
 * response's content type at the moment headers are written; writing itself is delegated to
 * Spring's policy header writer built from the supplied directives.
 */
package com.dravanix.security.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.security.web.header.writers.ContentSecurityPolicyHeaderWriter;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Writes the Content-Security-Policy header for document responses.
 *
 * <p>No header is written for 304 responses, for requests matched by the exempt matcher,
 * or for responses whose content type is an asset type (scripts, styles, plain text,
 * JSON, fonts, images and the like).
 */
final class DocumentResponseCspHeaderWriter implements HeaderWriter {

    /**
     * Matched as prefixes, so "font/" covers every font type; JSON suffix types like
     * application/ld+json are caught separately in isAsset.
     */
    private static final List<String> ASSET_TYPE_PREFIXES = List.of(
            "text/javascript",
            "application/javascript",
            "text/css",
            "text/plain",
            "application/wasm",
            "application/json",
            "application/octet-stream",
            "font/",
            "application/font",
            "application/vnd.ms-fontobject",
            "image/png",
            "image/jpeg",
            "image/gif",
            "image/webp",
            "image/avif",
            "image/bmp",
            "image/x-icon",
            "image/vnd.microsoft.icon"
    );

    private final RequestMatcher exempt;
    private final ContentSecurityPolicyHeaderWriter csp;

    DocumentResponseCspHeaderWriter(final RequestMatcher exempt, final String policyDirectives) {
        this.exempt = exempt;
        this.csp = new ContentSecurityPolicyHeaderWriter(policyDirectives);
    }

    @Override
    public void writeHeaders(final HttpServletRequest request, final HttpServletResponse response) {
        // A missing content type is not an asset, so such responses still receive the policy.
        if (response.getStatus() == HttpStatus.NOT_MODIFIED.value()
                || exempt.matches(request) || isAsset(response.getContentType())) {
            return;
        }
        csp.writeHeaders(request, response);
    }

    private static boolean isAsset(final String contentType) {
        if (contentType == null) {
            return false;
        }
        // Parameters and case are dropped first: "Application/JSON; charset=UTF-8" becomes
        // "application/json" and matches; "image/svg+xml" matches nothing, so SVG responses get
        // the header.
        final String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return mimeType.endsWith("+json") || ASSET_TYPE_PREFIXES.stream()
                .anyMatch(mimeType::startsWith);
    }
}
