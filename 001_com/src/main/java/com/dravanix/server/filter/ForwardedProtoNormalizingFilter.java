/*
 * Runs before the reverse-proxy filters and hands them an X-Forwarded-Proto they can read: a
 * proxy chain may send a list ("https, http") or an upper-case scheme; the request then carries
 * only the first entry, trimmed and in lower case.
 */
package com.dravanix.server.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.springframework.web.filter.OncePerRequestFilter;

public class ForwardedProtoNormalizingFilter extends OncePerRequestFilter {

    static final String X_FORWARDED_PROTO = "X-Forwarded-Proto";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String proto = request.getHeader(X_FORWARDED_PROTO);
        if (proto == null) {
            filterChain.doFilter(request, response);
            return;
        }
        String normalized = proto.split(",", 2)[0].trim().toLowerCase(Locale.ROOT);
        filterChain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public String getHeader(String name) {
                return X_FORWARDED_PROTO.equalsIgnoreCase(name) ? normalized : super.getHeader(name);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                return X_FORWARDED_PROTO.equalsIgnoreCase(name)
                        ? Collections.enumeration(List.of(normalized)) : super.getHeaders(name);
            }
        }, response);
    }
}
