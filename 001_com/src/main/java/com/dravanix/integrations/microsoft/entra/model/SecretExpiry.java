/*
 * When the client secret of the server's Microsoft Entra app registration expires: a date, or
 * unknown when Entra lists no expiry for the secret the settings hold.
 */
package com.dravanix.integrations.microsoft.entra.model;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class SecretExpiry {

    private final LocalDate expiresOn;

    private SecretExpiry(final LocalDate expiresOn) {
        this.expiresOn = expiresOn;
    }

    public static SecretExpiry on(final LocalDate expiresOn) {
        return new SecretExpiry(Objects.requireNonNull(expiresOn, "expiresOn"));
    }

    public static SecretExpiry unknown() {
        return new SecretExpiry(null);
    }

    /**
     * The day the secret stops working, empty when it is not known.
     */
    public Optional<LocalDate> expiresOn() {
        return Optional.ofNullable(expiresOn);
    }
}
