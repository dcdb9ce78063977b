/*
 * Reads the stored password policy regex and its seven language hints, checks them through
 * PasswordProtectionConfiguration.from, and returns them as a DTO or as the validation errors.
 * Every read goes through LoadConfigSecumailsService under the same keys that
 * UpdatePasswordProtectionConfiguration writes, so the two services must agree on key names.
 */
package com.dravanix.secumails.domain.configurations.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.secumails.domain.configurations.infrastructure.dto.PasswordProtectionConfigurationDto;
import com.dravanix.secumails.domain.configurations.model.PasswordProtectionConfiguration;

import io.vavr.control.Either;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@Log4j2
public class GetPasswordProtectionConfiguration {

    private final LoadConfigSecumailsService loadConfigSecumailsService;

    public GetPasswordProtectionConfiguration(final LoadConfigSecumailsService loadConfigSecumailsService) {
        this.loadConfigSecumailsService = loadConfigSecumailsService;
    }

    public Either<ArgumentRelatedValidationErrors, PasswordProtectionConfigurationDto> getConfiguration() {

        // All eight values are loaded before validation starts. The argument order must match the
        // parameter order of from, because they are all plain strings and a swap would still
        // compile.
        final var configurationEither = PasswordProtectionConfiguration.from(
                loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex"),
                loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.de"),
                loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.en"),
                loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.fr"),
                loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.pl"),
                loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.es"),
                loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.cs"),
                loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.hr")
        );

        // A stored value that no longer passes validation is reported as errors rather than
        // returned.
        if (Result.hasFailed(configurationEither)) {
            return Result.fail(configurationEither.getLeft());
        }

        final var configuration = configurationEither.get();

        // The regex is turned back into text with pattern(), so the DTO carries the source string
        // rather than a compiled pattern.
        return Result.success(new PasswordProtectionConfigurationDto(
                configuration.getPasswordPolicyRegex().getValue().pattern(),
                configuration.getPasswordPolicyHintDE().getValue(),
                configuration.getPasswordPolicyHintEN().getValue(),
                configuration.getPasswordPolicyHintFR().getValue(),
                configuration.getPasswordPolicyHintPL().getValue(),
                configuration.getPasswordPolicyHintES().getValue(),
                configuration.getPasswordPolicyHintCS().getValue(),
                configuration.getPasswordPolicyHintHR().getValue()
        ));
    }

}
