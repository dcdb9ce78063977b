/*
 * Lets only the listed paths through a security filter chain and answers every other request the
 * chain matched with 404 Not Found. In the authorization server's chain this keeps the endpoints
 * the server does not offer (e.g. introspection, device authorization) closed although the chain
 * matches all of /oauth2/**.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.util.RequestUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.web.filter.OncePerRequestFilter;

@Log4j2
@RequiredArgsConstructor
public class CustomWhitelistFilter extends OncePerRequestFilter {

    private final Set<String> whitelistedUrls;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String path = RequestUtil.getResourcePath(request);
        if (!whitelistedUrls.contains(path)) {
            log.debug("Refusing request to [{}]: not a whitelisted path", path);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        filterChain.doFilter(request, response);
    }
}
