/*
 * Builds a new SendDeliveryConfigREST for one user from config-manager values, the filename
 * blacklist and the password-protection configuration. The public method creates the object and
 * hands it to addDeliveryConfigValues, which fills it through a fixed series of setters. Most
 * values are copied straight from config keys. A few are combined: cleanup needs two flags, and
 * security levels 3 and 4 also need a role membership. The level-1 password block is added last
 * and reads more settings only when the feature is enabled. Nothing is cached, so a changed config
 * value shows up on the next call.
 */
package com.dravanix.server.delivery.send.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.configurations.application.GetPasswordProtectionConfiguration;
import com.dravanix.secumails.domain.configurations.infrastructure.dto.PasswordProtectionConfigurationDto;
import com.dravanix.server.delivery.send.rest.SendDeliveryConfigREST;
import com.dravanix.server.delivery.send.rest.SendDeliveryPasswordLevel1ConfigREST;
import com.dravanix.user.domain.policy.infrastructure.FilenamePolicyCheckerService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves the send-delivery configuration exposed to a user (mostly config-manager values).
 */
@Component
@AllArgsConstructor
public class GetSendDeliveryConfigs {

    private final LoadConfigService loadConfigService;
    private final GetPasswordProtectionConfiguration getPasswordProtectionConfiguration;

    private final FilenamePolicyCheckerService filenamePolicyCheckerService;

    /**
     * A fresh object per call; the user matters only for the role check on security levels 3 and
     * 4.
     */
    public SendDeliveryConfigREST getSendDeliveryConfigForDeliveries(IUser user) {
        var sendDeliveryConfigREST = new SendDeliveryConfigREST();

        addDeliveryConfigValues(sendDeliveryConfigREST, user);

        return sendDeliveryConfigREST;
    }

    /**
     * Security levels and cleanup are set first, then scalar limits, blacklist, address book, mime
     * types and default level; the level-1 password block comes last.
     */
    private void addDeliveryConfigValues(final SendDeliveryConfigREST sendDeliveryConfigREST, IUser user) {
        addAllowedSecurityLevels(sendDeliveryConfigREST, user);

        setDeliveryCleanupConfig(sendDeliveryConfigREST);

        final var allowNoFiles = loadConfigService.loadValueBoolean("dravanix.delivery.allow.no.files");
        final var deliveryMaxBodySize = loadConfigService.loadValueInt("dravanix.delivery.body.maxsize");

        sendDeliveryConfigREST.setAllowNoFiles(allowNoFiles);
        sendDeliveryConfigREST.setDeliveryMaxBodySize(deliveryMaxBodySize);

        // The config value is stored in megabytes, and the loader returns it already converted to
        // bytes for the upload limit.
        final var maxFileSize = loadConfigService.loadValueStringMegabytesAsBytes("dravanix.web.upload.filesize.max");
        sendDeliveryConfigREST.setMaxUploadFileSize(maxFileSize);

        // Only blacklist patterns without wildcards are sent, turned into the array type the REST
        // field expects.
        final var blacklistPatternsWithoutWildcards = filenamePolicyCheckerService.blacklistPatternsWithoutWildcards();
        sendDeliveryConfigREST.setFileBlackList(blacklistPatternsWithoutWildcards.toArray(String[]::new));

        // Copied as-is; the address book flag has no role or user check.
        sendDeliveryConfigREST.setAddressBookEnabled(getConfigManagerValueBoolean("dravanix.recipient.autocompletion.enabled"));

        sendDeliveryConfigREST.setAllowedMimeTypes(loadConfigService.loadValueStringArray("dravanix.reviewing.mimeTypes.allowed"));

        // Passed through as the raw configured string; nothing here checks it against the
        // allowed-level flags set above.
        sendDeliveryConfigREST.setDefaultSecurityLevel(this.getDefaultSecurityLevel());

        setLevel1PasswordProtectionConfigs(sendDeliveryConfigREST);
    }

    private void setDeliveryCleanupConfig(final SendDeliveryConfigREST sendDeliveryConfigREST) {
        // Cleanup counts as enabled only when both the global and the delivery flag are true; for
        // example, global true and delivery false gives false. Because && short-circuits, the
        // second key is read only when the first is true.
        sendDeliveryConfigREST.setDeliveryCleanupEnabled(getConfigManagerValueBoolean("dravanix.delivery.cleanup.global.enabled")
                && getConfigManagerValueBoolean("dravanix.delivery.cleanup.enabled"));
        // Min, max and default expiration are copied separately; this code does not check that min
        // ≤ default ≤ max.
        sendDeliveryConfigREST.setDeliveryCleanupExpirationMin(getConfigManagerValueLong("dravanix.delivery.cleanup.expiration.min"));
        sendDeliveryConfigREST.setDeliveryCleanupExpirationMax(getConfigManagerValueLong("dravanix.delivery.cleanup.expiration.max"));
        sendDeliveryConfigREST.setDeliveryCleanupExpirationDefault(getConfigManagerValueLong("dravanix.delivery.cleanup.expiration.default"));
        sendDeliveryConfigREST.setDeliveryCleanupExpirationDefaultEnabled(getConfigManagerValueBoolean("dravanix.delivery.cleanup.expiration.default.enabled"));
        sendDeliveryConfigREST.setDeliveryCleanupCustomExpiration(getConfigManagerValueBoolean("dravanix.delivery.cleanup.expiration.custom.enabled"));
    }

    /**
     * Levels 1 and 2 depend on config alone, while levels 3 and 4 also need the user's role.
     */
    private void addAllowedSecurityLevels(final SendDeliveryConfigREST sendDeliveryConfigREST, final IUser user) {
        boolean hasSecupassRole = user.isMemberOfRole("config.group.secupass");
        sendDeliveryConfigREST.setAllowSecurityLevel1(getConfigManagerValueBoolean("dravanix.allow.security.level.1"));
        sendDeliveryConfigREST.setAllowSecurityLevel2(getConfigManagerValueBoolean("dravanix.allow.security.level.2"));
        // Both the config flag and the role must hold; for example, if level 3 is allowed in
        // config but the user lacks the role, the result is false.
        sendDeliveryConfigREST.setAllowSecurityLevel3(getConfigManagerValueBoolean("dravanix.allow.security.level.3") && hasSecupassRole);
        sendDeliveryConfigREST.setAllowSecurityLevel4(getConfigManagerValueBoolean("dravanix.allow.security.level.4") && hasSecupassRole);
    }

    /**
     * Thin wrapper that passes the key unchanged to the loader.
     */
    private Long getConfigManagerValueLong(String configManagerValueLong) {
        return loadConfigService.loadValueLong(configManagerValueLong);
    }

    /**
     * Returns the boxed Boolean from the loader; callers above combine it with && or pass it to
     * setters.
     */
    private Boolean getConfigManagerValueBoolean(String configManagerValueBoolean) {
        return loadConfigService.loadValueBoolean(configManagerValueBoolean);
    }


    /**
     * The key name suggests a security setting, but the value is passed through as a plain string.
     */
    private String getDefaultSecurityLevel() {
        return loadConfigService.loadValueString("dravanix.default.security.setting");
    }

    /**
     * Reads the level-1 password-protection settings.
     * <ul>
     *     <li>The enabled flag is always set.</li>
     *     <li>The mode is only set for an enabled feature; the policy regex and the localized hints
     *     additionally only when the password protection configuration could be loaded.</li>
     * </ul>
     * The hints map to the {@code passwordPolicyHint*} fields (DE, EN, FR, PL, ES, CS, HR) of
     * {@link com.dravanix.server.delivery.send.rest.SendDeliveryPasswordLevel1ConfigREST}.
     */
    private void setLevel1PasswordProtectionConfigs(final SendDeliveryConfigREST sendDeliveryConfigREST) {
        // Read once and used both as the sent flag and as the gate for every further level-1 read.
        final var level1PasswordProtectionEnabled = loadConfigService.loadValueBooleanPrimitive("dravanix.delivery.level1.passwordProtection.enabled");

        final var passwordProtection = new SendDeliveryPasswordLevel1ConfigREST();
        passwordProtection.setLevel1PasswordProtectionEnabled(level1PasswordProtectionEnabled);

        // When disabled, mode, regex and hints are never loaded and stay null in the block.
        if (level1PasswordProtectionEnabled) {
            passwordProtection.setLevel1PasswordProtectionMode(loadConfigService.loadValueString("dravanix.delivery.level1.passwordProtection.mode"));

            // Fetched only when enabled; if it fails, the mode is still set but the regex and all
            // hints stay null.
            final var configurationResult = getPasswordProtectionConfiguration.getConfiguration();
            // Only a successful Result is unwrapped; a failure is skipped silently, with no error
            // sent to the client.
            if (Result.hasSucceeded(configurationResult)) {
                final PasswordProtectionConfigurationDto configurationDto = Result.getSuccess(configurationResult);
                passwordProtection.setPasswordPolicyRegex(configurationDto.passwordPolicyRegex());
                passwordProtection.setPasswordPolicyHintDE(configurationDto.passwordPolicyHintDE());
                passwordProtection.setPasswordPolicyHintEN(configurationDto.passwordPolicyHintEN());
                passwordProtection.setPasswordPolicyHintFR(configurationDto.passwordPolicyHintFR());
                passwordProtection.setPasswordPolicyHintPL(configurationDto.passwordPolicyHintPL());
                passwordProtection.setPasswordPolicyHintES(configurationDto.passwordPolicyHintES());
                passwordProtection.setPasswordPolicyHintCS(configurationDto.passwordPolicyHintCS());
                passwordProtection.setPasswordPolicyHintHR(configurationDto.passwordPolicyHintHR());
            }
        }

        // Always attached, even when disabled, so clients always receive the block with at least
        // the enabled flag.
        sendDeliveryConfigREST.setLevel1PasswordConfiguration(passwordProtection);
    }

}
