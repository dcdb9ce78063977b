/*
 * Validates an incoming password policy configuration and, only if every field passes, writes the
 * regex and seven language hints to configuration storage and returns the stored values. The
 * Polish, Spanish, Czech and Croatian hints may be null in the request, and then the currently
 * stored value is reused. The German, English and French hints and the regex are always taken from
 * the request. Nothing is stored unless validation succeeds as a whole.
 */
package com.dravanix.secumails.domain.configurations.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.secumails.domain.configurations.infrastructure.dto.PasswordProtectionConfigurationDto;
import com.dravanix.secumails.domain.configurations.model.PasswordProtectionConfiguration;

import io.vavr.control.Either;

import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@Log4j2
public class UpdatePasswordProtectionConfiguration {

    private final StoreConfigSecumailsService storeConfigSecumailsService;
    private final LoadConfigSecumailsService loadConfigSecumailsService;

    public UpdatePasswordProtectionConfiguration(
            final StoreConfigSecumailsService storeConfigSecumailsService,
            final LoadConfigSecumailsService loadConfigSecumailsService
    ) {
        this.storeConfigSecumailsService = storeConfigSecumailsService;
        this.loadConfigSecumailsService = loadConfigSecumailsService;
    }

    public Either<ArgumentRelatedValidationErrors, PasswordProtectionConfigurationDto> updateConfiguration(
            final PasswordProtectionConfigurationDto configurationDto) {

        // requireNonNullElseGet calls the loader only when the request value is null, so a hint
        // that is present causes no read. For example, a DTO with the pl hint null and the es hint
        // set loads only the pl key.
        String passwordPolicyHintPL = Objects.requireNonNullElseGet(
                configurationDto.passwordPolicyHintPL(),
                () -> loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.pl")
        );

        String passwordPolicyHintES = Objects.requireNonNullElseGet(
                configurationDto.passwordPolicyHintES(),
                () -> loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.es")
        );

        String passwordPolicyHintCS = Objects.requireNonNullElseGet(
                configurationDto.passwordPolicyHintCS(),
                () -> loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.cs")
        );

        String passwordPolicyHintHR = Objects.requireNonNullElseGet(
                configurationDto.passwordPolicyHintHR(),
                () -> loadConfigSecumailsService.loadValueString("dravanix.delivery.lvl1.password.policy.regex.hint.hr")
        );

        // Validation runs on the merged values, so a fallback value read from storage is checked
        // again just like request input.
        final var configurationEither = PasswordProtectionConfiguration.from(
                configurationDto.passwordPolicyRegex(),
                configurationDto.passwordPolicyHintDE(),
                configurationDto.passwordPolicyHintEN(),
                configurationDto.passwordPolicyHintFR(),
                passwordPolicyHintPL,
                passwordPolicyHintES,
                passwordPolicyHintCS,
                passwordPolicyHintHR
        );

        // Returning here, before any store call, keeps a partly invalid request from changing any
        // key.
        if (Result.hasFailed(configurationEither)) {
            return Result.fail(configurationEither.getLeft());
        }

        final var configuration = configurationEither.get();

        // The values come from the validated objects, not from the DTO, so what is stored and
        // returned is exactly what passed validation. The regex is written as its pattern text.
        final var regex = configuration.getPasswordPolicyRegex().getValue().pattern();
        final var hintDE = configuration.getPasswordPolicyHintDE().getValue();
        final var hintEN = configuration.getPasswordPolicyHintEN().getValue();
        final var hintFR = configuration.getPasswordPolicyHintFR().getValue();
        final var hintPL = configuration.getPasswordPolicyHintPL().getValue();
        final var hintES = configuration.getPasswordPolicyHintES().getValue();
        final var hintCS = configuration.getPasswordPolicyHintCS().getValue();
        final var hintHR = configuration.getPasswordPolicyHintHR().getValue();

        // Each key is written by its own call in a fixed order. The keys must match those read by
        // GetPasswordProtectionConfiguration and by the fallbacks above.
        storeConfigSecumailsService.storeStringValue("dravanix.delivery.lvl1.password.policy.regex", regex);
        storeConfigSecumailsService.storeStringValue("dravanix.delivery.lvl1.password.policy.regex.hint.de", hintDE);
        storeConfigSecumailsService.storeStringValue("dravanix.delivery.lvl1.password.policy.regex.hint.en", hintEN);
        storeConfigSecumailsService.storeStringValue("dravanix.delivery.lvl1.password.policy.regex.hint.fr", hintFR);
        storeConfigSecumailsService.storeStringValue("dravanix.delivery.lvl1.password.policy.regex.hint.pl", hintPL);
        storeConfigSecumailsService.storeStringValue("dravanix.delivery.lvl1.password.policy.regex.hint.es", hintES);
        storeConfigSecumailsService.storeStringValue("dravanix.delivery.lvl1.password.policy.regex.hint.cs", hintCS);
        storeConfigSecumailsService.storeStringValue("dravanix.delivery.lvl1.password.policy.regex.hint.hr", hintHR);

        log.debug("Password protection configuration successfully updated.");

        // The response mirrors the stored values, including any hints filled in from storage.
        return Result.success(new PasswordProtectionConfigurationDto(
                regex,
                hintDE,
                hintEN,
                hintFR,
                hintPL,
                hintES,
                hintCS,
                hintHR
        ));
    }

}
