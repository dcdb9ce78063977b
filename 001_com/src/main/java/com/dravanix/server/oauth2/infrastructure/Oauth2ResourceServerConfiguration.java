/*
 * Builds one RS256 access-token decoder when the configuration is created, with issuer and
 * audience both taken from the dravanix.base.url setting. That decoder is shared between the
 * bearer-token authentication provider and the user-UUID extractor. Because bean methods are not
 * proxied here, the field is what makes both beans use the same decoder instance.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.manager.security.FindRoleByName;
import com.dravanix.server.manager.security.SecurityManager;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.util.Objects;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwtClaimValidator;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationProvider;

/**
 * Spring Security configuration to make the application act as an OAuth2 resource server.
 */
@Configuration(proxyBeanMethods = false)
public class Oauth2ResourceServerConfiguration {

    private final JwtDecoder accessTokenDecoder;

    public Oauth2ResourceServerConfiguration(JWKSource<SecurityContext> jwkSource, LoadConfigService loadConfigService) {
        // The expected issuer is read only once, when this configuration object is constructed.
        this.accessTokenDecoder = accessTokenDecoder(jwkSource, loadConfigService.loadValueString("dravanix.base.url"));
    }

    /**
     * Build a decoder for RS256 signed "at+jwt" access tokens issued by and addressed to the given issuer.
     */
    static JwtDecoder accessTokenDecoder(JWKSource<SecurityContext> jwkSource, String expectedIssuer) {
        // Only RS256 is accepted, a narrower set than the authorization server's own decoder
        // allows. The at+jwt validator requires the typ header at+jwt. With the two calls below,
        // it also requires an iss equal to the expected issuer and an aud containing it, which is
        // what the token customizer writes for grants other than client credentials.
        NimbusJwtDecoder jwtDecoder = NimbusJwtDecoder.withJwkSource(jwkSource)
                .jwsAlgorithm(SignatureAlgorithm.RS256)
                .build();
        jwtDecoder.setJwtValidator(JwtValidators.createAtJwtValidator()
                .issuer(expectedIssuer)
                .audience(expectedIssuer)
                // Spring Security 7.0 asks for a client_id check as well; only its presence, as 7.1 does by default.
                .validators(validators -> validators.putIfAbsent("client_id", new JwtClaimValidator<>("client_id", Objects::nonNull)))
                .build());
        return jwtDecoder;
    }

    @Bean
    public TokenTransformingJwtAuthenticationProvider jwtAuthenticationProvider(SecurityManager securityManager, FindRoleByName findRoleByName) {
        return new TokenTransformingJwtAuthenticationProvider(new JwtAuthenticationProvider(accessTokenDecoder), securityManager, findRoleByName);
    }

    @Bean
    public OAuth2TokenUserUuidExtractor oAuth2TokenUserUuidExtractor(SecurityManager securityManager) {
        return new OAuth2TokenUserUuidExtractor(accessTokenDecoder, securityManager);
    }

}
