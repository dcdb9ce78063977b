/*
 * Builds the single CORS configuration source registered under the name corsConfigurationSource.
 * Allowed origins are chosen by stage. Testing takes development origins, both allow-path lists
 * reduced to origins and the base URL. Staging and production take the base URL without ":443"
 * plus whichever allow-path lists their flags enable. All values are read when the bean is
 * created, and one configuration is then applied to every path.
 */
package com.dravanix.security.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.util.HeaderUtil;
import com.dravanix.util.Stages;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

@Configuration(proxyBeanMethods = false)
public class CorsConfig {

    private final LoadConfigService loadConfigService;
    /**
     * This flag and the next affect only the staging and production list; testing always includes
     * both allow-path lists.
     */
    private final boolean dravanixOwaOriginEnabled;
    private final boolean dravanixSDOriginEnabled;

    /**
     * Applied to each allow-path entry to reduce it to an origin before it enters the allowed
     * list.
     */
    public static final Function<String, String> DOMAIN_EXTRACTOR = HeaderUtil::extractOrigin;

    public CorsConfig(LoadConfigService loadConfigService,
                      @Value("${dravanix.owa.origin.enabled}") boolean dravanixOwaOriginEnabled,
                      @Value("${dravanix.sd.origin.enabled}") boolean dravanixSDOriginEnabled) {
        this.loadConfigService = loadConfigService;
        this.dravanixOwaOriginEnabled = dravanixOwaOriginEnabled;
        this.dravanixSDOriginEnabled = dravanixSDOriginEnabled;
    }

    private String[] getDravanixOwaAllowPath() {
        // A missing key yields an empty array, so that list contributes no origins instead of
        // failing.
        return loadConfigService.loadValueStringArrayOrDefault("dravanix.owa.allow.path", new String[]{});
    }

    private String[] getDravanixSDAllowPath() {
        return loadConfigService.loadValueStringArrayOrDefault("dravanix.sd.allow.path", new String[]{});
    }

    protected String getBaseUrl() {
        return loadConfigService.loadValueString("dravanix.base.url");
    }

    @Bean(name = "corsConfigurationSource")
    public UrlBasedCorsConfigurationSource corsConfigurationSource() {
        List<String> allowedOrigins = resolveAllowedOrigins();
        return createCorsConfigurationSource(allowedOrigins);
    }

    public List<String> resolveAllowedOrigins() {
        if (Stages.isTesting()) {
            return testingAllowedOrigins();
        }
        return stagingOrProductionAllowedOrigins();
    }

    /**
     * Entries keep the order dev origins, OWA, SD, base URL, with no removal of duplicates, and
     * the base URL is used exactly as configured here.
     */
    private List<String> testingAllowedOrigins() {
        String[] devAllowOrigins = loadConfigService.loadValueStringArrayOrDefault("dravanix.dev.allow.origin", new String[]{});

        return Stream.of(
                        Arrays.stream(devAllowOrigins),
                        Arrays.stream(getDravanixOwaAllowPath()).map(DOMAIN_EXTRACTOR),
                        Arrays.stream(getDravanixSDAllowPath()).map(DOMAIN_EXTRACTOR),
                        Stream.of(getBaseUrl())
                )
                .flatMap(Function.identity())
                .toList();
    }

    private List<String> stagingOrProductionAllowedOrigins() {
        return Stream.concat(
                Stream.of(getBaseUrl().replace(":443", "")),
                Stream.concat(
                        dravanixOwaOriginEnabled ? Arrays.stream(getDravanixOwaAllowPath()).map(DOMAIN_EXTRACTOR) : Stream.empty(),
                        dravanixSDOriginEnabled ? Arrays.stream(getDravanixSDAllowPath()).map(DOMAIN_EXTRACTOR) : Stream.empty()
                )
        ).toList();
    }

    private UrlBasedCorsConfigurationSource createCorsConfigurationSource(List<String> allowedOrigins) {
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        CorsConfiguration config = new CorsConfiguration();

        // Because credentials are allowed below, the origins must be concrete values: Spring
        // rejects a "*" origin when credentials are enabled.
        config.setAllowedOrigins(allowedOrigins);
        config.addAllowedHeader("*");
        config.addAllowedMethod("*");
        config.setAllowCredentials(true);

        // Expose custom headers so the frontend can read them
        config.addExposedHeader("Authorization-Error");
        config.addExposedHeader("Authorization-Errors");

        source.registerCorsConfiguration("/**", config);
        return source;
    }
}
