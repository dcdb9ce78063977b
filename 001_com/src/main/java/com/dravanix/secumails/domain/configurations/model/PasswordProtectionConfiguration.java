/*
 * Immutable value object holding a validated password policy regex and one validated hint per
 * language (de, en, fr, pl, es, cs, hr). The static factory from is how the shown services build
 * it. It turns each raw string into its typed value and tags each hint check with a field code
 * from PasswordProtectionConfigurationValues. It constructs the object only when all eight
 * conversions succeed.
 */
package com.dravanix.secumails.domain.configurations.model;

import static com.dravanix.secumails.domain.configurations.model.PasswordProtectionConfigurationValues.HINT_CS;
import static com.dravanix.secumails.domain.configurations.model.PasswordProtectionConfigurationValues.HINT_DE;
import static com.dravanix.secumails.domain.configurations.model.PasswordProtectionConfigurationValues.HINT_EN;
import static com.dravanix.secumails.domain.configurations.model.PasswordProtectionConfigurationValues.HINT_ES;
import static com.dravanix.secumails.domain.configurations.model.PasswordProtectionConfigurationValues.HINT_FR;
import static com.dravanix.secumails.domain.configurations.model.PasswordProtectionConfigurationValues.HINT_HR;
import static com.dravanix.secumails.domain.configurations.model.PasswordProtectionConfigurationValues.HINT_PL;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;

import io.vavr.control.Either;

import lombok.Value;

@Value
public class PasswordProtectionConfiguration {
    PasswordPolicyRegex passwordPolicyRegex;
    PasswordPolicyHint passwordPolicyHintDE;
    PasswordPolicyHint passwordPolicyHintEN;
    PasswordPolicyHint passwordPolicyHintFR;
    PasswordPolicyHint passwordPolicyHintPL;
    PasswordPolicyHint passwordPolicyHintES;
    PasswordPolicyHint passwordPolicyHintCS;
    PasswordPolicyHint passwordPolicyHintHR;

    /**
     * Validation stops at the first failing field and returns only that field's errors, checking
     * in the order regex, de, en, fr, pl, es, cs, hr. For example, if both the regex and the
     * French hint are invalid, the caller sees only the regex errors and learns about the French
     * hint only after resubmitting.
     */
    public static Either<ArgumentRelatedValidationErrors, PasswordProtectionConfiguration> from(String passwordPolicyRegex,
                                                                                                String passwordPolicyHintDE,
                                                                                                String passwordPolicyHintEN,
                                                                                                String passwordPolicyHintFR,
                                                                                                String passwordPolicyHintPL,
                                                                                                String passwordPolicyHintES,
                                                                                                String passwordPolicyHintCS,
                                                                                                String passwordPolicyHintHR) {
        final var regexOrErrors = PasswordPolicyRegex.from(passwordPolicyRegex);
        if (regexOrErrors.isLeft()) {
            return Either.left(regexOrErrors.getLeft());
        }
        // Each hint is paired with the HINT_* code of its own language. The pairing holds only by
        // position, and the compiler would not catch a swap.
        final var hintDEOrErrors = PasswordPolicyHint.from(passwordPolicyHintDE, HINT_DE);
        if (hintDEOrErrors.isLeft()) {
            return Either.left(hintDEOrErrors.getLeft());
        }
        final var hintENOrErrors = PasswordPolicyHint.from(passwordPolicyHintEN, HINT_EN);
        if (hintENOrErrors.isLeft()) {
            return Either.left(hintENOrErrors.getLeft());
        }
        final var hintFROrErrors = PasswordPolicyHint.from(passwordPolicyHintFR, HINT_FR);
        if (hintFROrErrors.isLeft()) {
            return Either.left(hintFROrErrors.getLeft());
        }
        final var hintPLOrErrors = PasswordPolicyHint.from(passwordPolicyHintPL, HINT_PL);
        if (hintPLOrErrors.isLeft()) {
            return Either.left(hintPLOrErrors.getLeft());
        }
        final var hintESOrErrors = PasswordPolicyHint.from(passwordPolicyHintES, HINT_ES);
        if (hintESOrErrors.isLeft()) {
            return Either.left(hintESOrErrors.getLeft());
        }
        final var hintCSOrErrors = PasswordPolicyHint.from(passwordPolicyHintCS, HINT_CS);
        if (hintCSOrErrors.isLeft()) {
            return Either.left(hintCSOrErrors.getLeft());
        }
        final var hintHROrErrors = PasswordPolicyHint.from(passwordPolicyHintHR, HINT_HR);
        if (hintHROrErrors.isLeft()) {
            return Either.left(hintHROrErrors.getLeft());
        }
        // This line is reached only when all eight Either values are Right, so none of the get()
        // calls here can throw.
        return Either.right(new PasswordProtectionConfiguration(
                regexOrErrors.get(),
                hintDEOrErrors.get(),
                hintENOrErrors.get(),
                hintFROrErrors.get(),
                hintPLOrErrors.get(),
                hintESOrErrors.get(),
                hintCSOrErrors.get(),
                hintHROrErrors.get()
        ));
    }
}
