/*
 * Publishes a per-session map of configuration strings as the request attribute "pipConfig" for
 * views to read, and never blocks a request. preHandle needs an existing session and reuses the
 * session-cached map when its identity entry equals the current user's UUID, or "anonymous" if no
 * one is logged in. Otherwise it builds a new map and stores it in both the session and the
 * request. An anonymous caller gets a default map tagged "anonymous". A failed service lookup gets
 * an untagged default map. A successful lookup gets the full map, including the licence customer
 * id.
 */
package com.dravanix.server.intercept;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipConfigurationProperties;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipConfigurationPropertiesService;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.manager.security.FindLoggedInUser;

import io.vavr.control.Either;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.springframework.web.servlet.HandlerInterceptor;

@Log4j2
public class PipConfigurationInterceptor implements HandlerInterceptor {

    private static final String PIP_CONFIG = "pipConfig";
    /**
     * The identity is stored inside the map itself under "pipConfig.identity", which is what the
     * cache check compares against.
     */
    private static final String PIP_CONFIG_IDENTITY_KEY = PIP_CONFIG + ".identity";
    private static final String ANONYMOUS_IDENTITY = "anonymous";

    @Setter
    private FindLoggedInUser findLoggedInUser;

    @Setter
    private PipConfigurationPropertiesService pipConfigurationPropertiesService;

    @Setter
    private ILicenseManager licenseManager;

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

        // Passing false avoids creating a session; without one, nothing is cached or published.
        HttpSession session = request.getSession(false);
        if (Objects.isNull(session)) {
            log.debug("PipConfigurationInterceptor could not be built: no valid session found");
            return true;
        }

        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        String identity = Objects.isNull(loggedInUser) ? ANONYMOUS_IDENTITY : loggedInUser.getUuid();

        // Reuse the session-cached config only if it was built for the same identity
        Object cachedConfig = session.getAttribute(PIP_CONFIG);
        // For example, a map built for user A fails this test once user B is logged in on the same
        // session, or after logout when the identity becomes "anonymous", so it is rebuilt.
        if (cachedConfig instanceof Map<?, ?> cachedMap && identity.equals(cachedMap.get(PIP_CONFIG_IDENTITY_KEY))) {
            publishForView(request, cachedConfig);
            return true;
        }

        if (Objects.isNull(loggedInUser)) {
            log.debug("PipConfigurationInterceptor could not be built: no logged in user found");
            // Tagging the default map as "anonymous" lets later anonymous requests in the session
            // hit the cache.
            store(request, session, anonymousDefaultConfig());
            return true;
        }

        Either<?, PipConfigurationProperties> result =
                pipConfigurationPropertiesService.getPipConfigurationProperties(UUID.fromString(loggedInUser.getUuid()));

        if (Result.hasFailed(result)) {
            log.warn("PipConfigurationInterceptor could not be built: {}", (Object) Result.getFailure(result));
            // This default map has no identity key, so the cache test fails on the next request
            // and the service is asked again.
            store(request, session, provideDefaultConfigMap());
            return true;
        }

        PipConfigurationProperties pipConfiguration = result.get();
        store(request, session, buildConfigMap(pipConfiguration, identity));
        return true;
    }

    private void store(HttpServletRequest request, HttpSession session, HashMap<String, String> config) {
        // The session copy serves later requests, and the request copy serves the view of the
        // current one.
        session.setAttribute(PIP_CONFIG, config);
        publishForView(request, config);
    }

    private static void publishForView(HttpServletRequest request, Object config) {
        request.setAttribute(PIP_CONFIG, config);
    }

    private HashMap<String, String> buildConfigMap(PipConfigurationProperties pipConfig, String identity) {
        HashMap<String, String> configMap = new HashMap<>();
        configMap.put("pipEnabled", String.valueOf(pipConfig.isPipEnabled()));
        configMap.put("amplitudeEnvironment", pipConfig.getAmplitudeEnvironment());
        configMap.put("amplitudeApiKey", pipConfig.getAmplitudeApiKey());
        configMap.put("amplitudeUrl", pipConfig.getAmplitudeUrl());
        // The customer id is read from the licence on every rebuild, not on every request.
        configMap.put("customerId", licenseManager.getLicense().getCustomerId());
        configMap.put(PIP_CONFIG_IDENTITY_KEY, identity);
        return configMap;
    }

    private static HashMap<String, String> anonymousDefaultConfig() {
        HashMap<String, String> configMap = provideDefaultConfigMap();
        configMap.put(PIP_CONFIG_IDENTITY_KEY, ANONYMOUS_IDENTITY);
        return configMap;
    }

    private static HashMap<String, String> provideDefaultConfigMap() {
        HashMap<String, String> configMap = new HashMap<>();
        // Only pipEnabled is set, so a view reading any other key from a default map gets null.
        configMap.put("pipEnabled", "false");
        return configMap;
    }
}
