/*
 * Keeps one CSRF token per HTTP session and sends it to the client as a response header and a
 * cookie, but reads it back only from the session. generateToken makes a random UUID token.
 * saveToken either clears the session attribute or stores a token once, publishing it only on that
 * first store. issueToken and ensureToken build on these to replace or reuse the token, and they
 * also put it into request attributes. publishToken reads the allowed origins and the base URL
 * from LoadConfigService on every call.
 */
package com.dravanix.server.security.csrf;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.util.SessionUtil;
import com.dravanix.util.HeaderUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.DefaultCsrfToken;
import org.springframework.stereotype.Component;

/**
 * CSRF protection concept is meant as double submit cookie. So the token must be delivered once as cookie and in data.
 */
@Component
@Log4j2
public class HttpMultiChannelCsrfTokenRepository implements CsrfTokenRepository {

    /**
     * This is the session attribute key, and generateToken also uses it as both the header name
     * and the parameter name of every token.
     */
    public static final String REVIEWING_CSRF_TOKEN_NAME = "anticsrfparam";
    /**
     * This is the name of the response header and of the cookie that carry the token value to the
     * client.
     */
    public static final String PROVIDING_CSRF_TOKEN_NAME = "anticsrfattr";

    private final LoadConfigService loadConfigService;
    private final boolean dravanixOwaOriginEnabled;
    private final boolean dravanixSDOriginEnabled;

    public HttpMultiChannelCsrfTokenRepository(
            LoadConfigService loadConfigService,
            @Value("${dravanix.owa.origin.enabled}") boolean dravanixOwaOriginEnabled,
            @Value("${dravanix.sd.origin.enabled}") boolean dravanixSDOriginEnabled
    ) {
        this.loadConfigService = loadConfigService;
        this.dravanixOwaOriginEnabled = dravanixOwaOriginEnabled;
        this.dravanixSDOriginEnabled = dravanixSDOriginEnabled;
    }

    @Override
    public CsrfToken generateToken(HttpServletRequest request) {
        String tokenValue = UUID.randomUUID().toString();
        // The header name and the parameter name are the same, so a submitted token is looked up
        // under anticsrfparam whether it arrives as a header or as a parameter.
        return new DefaultCsrfToken(REVIEWING_CSRF_TOKEN_NAME, REVIEWING_CSRF_TOKEN_NAME, tokenValue);
    }

    @Override
    public void saveToken(CsrfToken csrfToken, HttpServletRequest request, HttpServletResponse response) {
        // A null token means clear. getSession(false) avoids creating a session only to remove an
        // attribute from it.
        if (csrfToken == null) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.removeAttribute(REVIEWING_CSRF_TOKEN_NAME);
            }
        } else {
            HttpSession session = request.getSession();
            // Only the first token stored in a session is kept and published. A later token passed
            // in while one exists is neither stored nor published, and only a warning is logged.
            if (session.getAttribute(REVIEWING_CSRF_TOKEN_NAME) == null) {
                log.debug("Setting new CSRF Token on Session '{}' resulting from Request with URI '{}'.", SessionUtil.abbreviateSessionId(session.getId()), HeaderUtil.sanitizeForLog(request.getRequestURI()));
                session.setAttribute(REVIEWING_CSRF_TOKEN_NAME, csrfToken);
                publishToken(csrfToken, request, response);
            } else {
                log.warn("Race condition on setting CSRF Token detected! Token found on Session '{}', Request URI '{}'.", SessionUtil.abbreviateSessionId(session.getId()), HeaderUtil.sanitizeForLog(request.getRequestURI()));
            }
        }
    }

    /**
     * Replaces the csrf token of the session with a newly generated one and publishes it.
     * @param request the request
     * @param response the response
     * @return the newly issued token
     */
    public CsrfToken issueToken(HttpServletRequest request, HttpServletResponse response) {
        // The clear must come first: saveToken ignores a new token while the attribute is still
        // set, so without it the fresh token would be neither stored nor published.
        this.saveToken(null, request, response);
        CsrfToken currentCsrfToken = this.generateToken(request);
        saveToken(currentCsrfToken, request, response);
        exposeAsRequestAttribute(currentCsrfToken, request);
        return currentCsrfToken;
    }

    public CsrfToken ensureToken(HttpServletRequest request, HttpServletResponse response) {
        // If the session already has a token, it is reused and republished so this response
        // carries it; otherwise a new token is issued.
        CsrfToken currentCsrfToken = this.loadToken(request);
        if (currentCsrfToken == null) {
            return issueToken(request, response);
        }
        publishToken(currentCsrfToken, request, response);
        exposeAsRequestAttribute(currentCsrfToken, request);
        return currentCsrfToken;
    }

    private void publishToken(CsrfToken currentCsrfToken, HttpServletRequest request, HttpServletResponse response) {
        // The header is always set, even when the request's Origin is not allowed.
        response.setHeader(PROVIDING_CSRF_TOKEN_NAME, currentCsrfToken.getToken());
        var originName = "Origin";
        final var originHeader = request.getHeader(originName);
        final var allowPaths = loadConfigService.loadValueStringArray("dravanix.owa.allow.path");
        // There are two independent origin checks, each with its own enable flag and allowed list.
        // Both write the same expose header, and setHeader replaces it, so it is sent at most
        // once.
        final var isDravanixOwaOriginRequiredAndPresent = dravanixOwaOriginEnabled && HeaderUtil.isOriginAllowed(originHeader, allowPaths);
        if (isDravanixOwaOriginRequiredAndPresent) {
            response.setHeader("Access-Control-Expose-Headers", PROVIDING_CSRF_TOKEN_NAME);
        }
        final var allowPathsSD = loadConfigService.loadValueStringArray("dravanix.sd.allow.path");
        var isDravanixSDOriginRequiredAndPresent = dravanixSDOriginEnabled && HeaderUtil.isOriginAllowed(originHeader, allowPathsSD);
        if (isDravanixSDOriginRequiredAndPresent) {
            response.setHeader("Access-Control-Expose-Headers", PROVIDING_CSRF_TOKEN_NAME);
        }
        // This keeps the cookie from being added twice when the token is published more than once
        // on the same response.
        if (hasCsrfTokenCookie(response, currentCsrfToken)) {
            // cookie has already been set -> don't need to set cookie again
            return;
        }
        try {
            addCsrfTokenCookie(response, currentCsrfToken);
        } catch (URISyntaxException e) {
            log.error("CSRF Token could not be provided by cookie.", e);
        }
    }

    private static boolean hasCsrfTokenCookie(HttpServletResponse response, CsrfToken currentCsrfToken) {
        // Only a Set-Cookie starting with the name, the current value and a semicolon counts. A
        // cookie with the same name but an older token value does not stop a new one from being
        // added.
        final var cookieNameValStem = PROVIDING_CSRF_TOKEN_NAME + "=" + currentCsrfToken.getToken() + ";";
        return response.getHeaders(HttpHeaders.SET_COOKIE) //
                .stream() //
                .anyMatch(cookieHeader -> cookieHeader.startsWith(cookieNameValStem));
    }

    private static void exposeAsRequestAttribute(CsrfToken currentCsrfToken, HttpServletRequest request) {
        // Storing the token under both the CsrfToken class name and its parameter name lets code
        // that looks up either key find it.
        request.setAttribute(CsrfToken.class.getName(), currentCsrfToken);
        request.setAttribute(currentCsrfToken.getParameterName(), currentCsrfToken);
    }

    private void addCsrfTokenCookie(HttpServletResponse response, CsrfToken csrfToken) throws URISyntaxException {
        final var baseUrl = loadConfigService.loadValueString("dravanix.base.url");
        // Domain is the host part of the configured base URL. A malformed URL throws
        // URISyntaxException, which publishToken logs, so the header is still sent but no cookie
        // is. Without Max-Age or Expires, this is a session cookie.
        response.addHeader(HttpHeaders.SET_COOKIE, PROVIDING_CSRF_TOKEN_NAME + "=" + csrfToken.getToken() + "; Domain=" + new URI(baseUrl).getHost() + "; Path=/; Secure; SameSite=Strict");
    }

    @Override
    public CsrfToken loadToken(HttpServletRequest request) {
        // getSession(false) means loading never creates a session; with no session the result is
        // null.
        return this.loadToken(request.getSession(false));
    }

    private CsrfToken loadToken(HttpSession session) {
        if (session == null) {
            return null;
        }
        return (CsrfToken) session.getAttribute(REVIEWING_CSRF_TOKEN_NAME);
    }
}
