/*
 * DTO serialized by Jackson for the level-1 password settings, with accessors from Lombok.
 * GetSendDeliveryConfigs creates it with new for each request. It always sets the enabled flag,
 * sets the mode only when enabled, and sets the regex and seven hints only when the protection
 * configuration also loads.
 */
package com.dravanix.server.delivery.send.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;

/**
 * REST block with the password protection settings for level-1 deliveries.
 * <ul>
 * <li><code>level1PasswordProtectionEnabled</code> is always set.</li>
 * <li>all remaining fields are only set when the password protection is enabled for level-1; for a
 * disabled feature they stay {@code null}.</li>
 * </ul>
 */
@Getter
@Setter
@Component
@Schema(description = "Password protection offered for level-1 deliveries. Every field except" +
        " level1PasswordProtectionEnabled is absent while protection is disabled.")
public class SendDeliveryPasswordLevel1ConfigREST {

    /**
     * Boxed type, so it would stay null if unset; the resolver always sets it.
     */
    @JsonProperty("level1PasswordProtectionEnabled")
    private Boolean level1PasswordProtectionEnabled;

    /**
     * Holds the raw config string; the allowable values only document the schema and are not
     * enforced here.
     */
    @JsonProperty("level1PasswordProtectionMode")
    @Schema(description = "Whether the sender may or must set a password.", allowableValues = {"OPTIONAL_OFF","OPTIONAL_ON", "MANDATORY"})
    private String level1PasswordProtectionMode;

    /**
     * Can be null even when the mode is set, if the protection configuration failed to load.
     */
    @JsonProperty("passwordPolicyRegex")
    @Schema(description = "Pattern the chosen password has to satisfy.")
    private String passwordPolicyRegex;

    /**
     * Each hint is copied one-to-one from the configuration DTO, so a language with no value there
     * stays null here.
     */
    @JsonProperty("passwordPolicyHintDE")
    @Schema(description = "German wording of the password policy, shown when the pattern is missed.")
    private String passwordPolicyHintDE;

    @JsonProperty("passwordPolicyHintEN")
    @Schema(description = "English wording of the password policy.")
    private String passwordPolicyHintEN;

    @JsonProperty("passwordPolicyHintFR")
    @Schema(description = "French wording of the password policy.")
    private String passwordPolicyHintFR;

    @JsonProperty("passwordPolicyHintPL")
    @Schema(description = "Polish wording of the password policy.")
    private String passwordPolicyHintPL;

    @JsonProperty("passwordPolicyHintES")
    @Schema(description = "Spanish wording of the password policy.")
    private String passwordPolicyHintES;

    @JsonProperty("passwordPolicyHintCS")
    @Schema(description = "Czech wording of the password policy.")
    private String passwordPolicyHintCS;

    @JsonProperty("passwordPolicyHintHR")
    @Schema(description = "Croatian wording of the password policy.")
    private String passwordPolicyHintHR;

}
