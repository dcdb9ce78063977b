/*
 * Reads the browser's tracking ids, the device id and the session id that the browser's Amplitude
 * script keeps in its cookie (named AMP_ and part of the API key; its value is the Base64 of the
 * URI-encoded JSON state), and puts them into the request attributes that PipDeviceId and
 * PipSessionId read. A request without such a cookie, or with one that can't be read, is left as
 * it is.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import com.dravanix.webui.filter.DravanixServletFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.extern.log4j.Log4j2;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Log4j2
public class PipIdsAsRequestAttributeFilter extends DravanixServletFilter {

    private static final String COOKIE_PREFIX = "AMP_";
    private static final String MARKETING_COOKIE_PREFIX = "AMP_MKTG_";
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    public PipIdsAsRequestAttributeFilter(String name) {
        super(name);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Cookie[] cookies = ((HttpServletRequest) request).getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().startsWith(COOKIE_PREFIX) && !cookie.getName().startsWith(MARKETING_COOKIE_PREFIX)) {
                    readIds(request, cookie.getValue());
                }
            }
        }
        chain.doFilter(request, response);
    }

    private static void readIds(ServletRequest request, String cookieValue) {
        try {
            String json = URLDecoder.decode(
                    new String(Base64.getDecoder().decode(cookieValue), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            JsonNode state = JSON_MAPPER.readTree(json);
            if (state.hasNonNull("deviceId")) {
                request.setAttribute(PipDeviceId.REQUEST_ATTRIBUTE, state.get("deviceId").asString());
            }
            if (state.hasNonNull("sessionId")) {
                request.setAttribute(PipSessionId.REQUEST_ATTRIBUTE, state.get("sessionId").asString());
            }
        } catch (IllegalArgumentException | JacksonException e) {
            log.debug("Ignoring a tracking cookie that can't be read: {}", e.getMessage());
        }
    }
}
