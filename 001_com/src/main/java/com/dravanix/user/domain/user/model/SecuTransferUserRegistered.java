/*
 * Raised to register a new user account from a CreateUser.CreateUserInput. The repository's
 * trigger stores the user, with the event's time as its creation date, and answers it.
 */
package com.dravanix.user.domain.user.model;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SecuTransferUserRegistered implements SecutransferUserEvent {

    @NonNull CreateUser.CreateUserInput createUserInput;
    @NonNull Instant when;

    public static SecuTransferUserRegistered now(CreateUser.CreateUserInput createUserInput) {
        return new SecuTransferUserRegistered(createUserInput, Instant.now());
    }
}
