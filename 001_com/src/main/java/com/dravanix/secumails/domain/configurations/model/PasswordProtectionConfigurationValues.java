/*
 * Field codes used as ArgumentNameCode values when password protection configuration fields are
 * validated. Lombok's @Getter generates getNameCode() for the dotted code string.
 */
package com.dravanix.secumails.domain.configurations.model;

import com.dravanix.domain.commons.model.ArgumentNameCode;

import lombok.Getter;

@Getter
public enum PasswordProtectionConfigurationValues implements ArgumentNameCode {
    REGEX("regex"),
    PASSWORD_HINT("password.hint"),
    HINT_DE("hint.de"),
    HINT_FR("hint.fr"),
    HINT_EN("hint.en"),
    HINT_PL("hint.pl"),
    HINT_ES("hint.es"),
    HINT_CS("hint.cs"),
    HINT_HR("hint.hr");

    private final String nameCode;

    PasswordProtectionConfigurationValues(final String nameCode) {
        this.nameCode = nameCode;
    }
}
