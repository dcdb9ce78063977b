package com.dravanix.server.security.csrf;

import com.dravanix.server.filter.RequestBodyLimitFilter;

import jakarta.servlet.http.HttpServletRequest;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Resolves the csrf token of multipart requests from the csrf header only, so the request body is not read.
 * Requests for the JSP pages and all non-multipart requests use the default resolution of
 * {@link CsrfTokenRequestAttributeHandler#resolveCsrfTokenValue}.
 */
@NullMarked
public class MultipartHeaderOnlyCsrfTokenRequestHandler extends CsrfTokenRequestAttributeHandler {

    private static final RequestMatcher JSP_PAGES = PathPatternRequestMatcher.withDefaults().matcher("/webui/**");

    @Override
    public @Nullable String resolveCsrfTokenValue(HttpServletRequest request, CsrfToken csrfToken) {
        // A missing header yields null here. With tokens from generateToken, the header read is
        // anticsrfparam.
        if (RequestBodyLimitFilter.isMultipart(request) && !JSP_PAGES.matches(request)) {
            // multipart requests (except the JSP pages) must not access request body, but only header
            return request.getHeader(csrfToken.getHeaderName());
        }
        return super.resolveCsrfTokenValue(request, csrfToken);
    }
}
