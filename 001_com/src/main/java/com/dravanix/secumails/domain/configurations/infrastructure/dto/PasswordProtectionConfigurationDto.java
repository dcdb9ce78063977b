/*
 * Carries the password policy regex text and one hint string per supported language between the
 * configuration services and their callers.
 */
package com.dravanix.secumails.domain.configurations.infrastructure.dto;

import java.util.Map;

public record PasswordProtectionConfigurationDto(String passwordPolicyRegex,
                                                 String passwordPolicyHintDE,
                                                 String passwordPolicyHintEN,
                                                 String passwordPolicyHintFR,
                                                 String passwordPolicyHintPL,
                                                 String passwordPolicyHintES,
                                                 String passwordPolicyHintCS,
                                                 String passwordPolicyHintHR) {

    /**
     * Builds an immutable map keyed by two-letter language code. Map.of throws
     * NullPointerException if any hint is null, so callers need all seven hints set. The map's
     * iteration order is unspecified.
     */
    public Map<String, String> passwordPolicyHintsByLanguage() {
        return Map.of(
                "de", passwordPolicyHintDE,
                "en", passwordPolicyHintEN,
                "fr", passwordPolicyHintFR,
                "pl", passwordPolicyHintPL,
                "es", passwordPolicyHintES,
                "cs", passwordPolicyHintCS,
                "hr", passwordPolicyHintHR
        );
    }
}
