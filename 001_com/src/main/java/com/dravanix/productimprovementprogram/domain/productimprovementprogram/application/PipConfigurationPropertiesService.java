/*
 * Both public methods end in build, which pairs a PIP flag with the Amplitude settings. The API
 * key and environment are Spring properties read once at construction: the key defaults to blank
 * and the environment to "production". The server URL is read from the config manager on every
 * call. Results are vavr Either values, with a failure message on the left.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure.RetrievePipEnabledInformation;
import com.dravanix.server.manager.user.FindUserByUuid;

import io.vavr.control.Either;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Builds the PIP settings for the web client: the installation's, or a user's (PIP is on for a
 * user when it is on for the installation and the user has not declined it). Fails when no
 * Amplitude API key or server URL is configured, or the user is unknown.
 */
@Service
public class PipConfigurationPropertiesService {

    private final IConfigManager configManager;
    private final RetrievePipEnabledInformation retrievePipEnabledInformation;
    private final FindUserByUuid findUserByUuid;
    private final String apiKey;
    private final String environment;

    public PipConfigurationPropertiesService(IConfigManager configManager,
                                             RetrievePipEnabledInformation retrievePipEnabledInformation,
                                             FindUserByUuid findUserByUuid,
                                             @Value("${dravanix.pip.config.apikey:}") String apiKey,
                                             @Value("${dravanix.pip.config.environment:production}") String environment) {
        this.configManager = configManager;
        this.retrievePipEnabledInformation = retrievePipEnabledInformation;
        this.findUserByUuid = findUserByUuid;
        this.apiKey = apiKey;
        this.environment = environment;
    }

    public Either<String, PipConfigurationProperties> getPipConfigurationSystemDefaultProperties() {
        return build(retrievePipEnabledInformation.isPipEnabledForInstance());
    }

    /**
     * userUuid must not be null, since its toString is called before any check; a null lookup
     * result gives the failure naming the UUID.
     */
    public Either<String, PipConfigurationProperties> getPipConfigurationProperties(UUID userUuid) {
        IUser user = findUserByUuid.findUserByUuid(userUuid.toString());
        if (user == null) {
            return Result.fail("No user " + userUuid);
        }
        return build(retrievePipEnabledInformation.isPipEnabledRespectingInstanceSetting(user));
    }

    /**
     * The flag is computed before the key and URL are checked, so a missing key fails the call
     * even when PIP is off.
     */
    private Either<String, PipConfigurationProperties> build(boolean pipEnabled) {
        String url = configManager.findValueString("dravanix.amplitude.server.url");
        // isAnyBlank treats null, empty and whitespace-only alike, so the default empty key or a
        // blank URL fails here.
        if (StringUtils.isAnyBlank(apiKey, url)) {
            return Result.fail("No PIP API key or server URL configured");
        }
        // Only the URL is trimmed, e.g. " x " becomes "x"; the key goes out exactly as configured.
        return Result.success(new PipConfigurationProperties(pipEnabled, environment, apiKey, url.trim()));
    }
}
