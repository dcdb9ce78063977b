/*
 * A freshly generated plain password for the SMIME system user, following the default password
 * policy. It is handed to the caller once; the user object only keeps its hash.
 */
package com.dravanix.smime.domain.user.model;

import com.dravanix.server.manager.security.GeneratePassword;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SmimePassword {

    private static final int LENGTH = 32;

    @NonNull String value;

    public static SmimePassword from(GeneratePassword generatePassword) {
        return new SmimePassword(generatePassword.generatePasswordAccordingToDefaultPasswordPolicy(LENGTH));
    }

    @Override
    public String toString() {
        return "SmimePassword[****]";
    }
}
