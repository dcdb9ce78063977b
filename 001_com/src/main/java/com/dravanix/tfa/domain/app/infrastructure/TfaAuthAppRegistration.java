/*
 * A user's authenticator-app secret (Base32). It is written when the registration starts and
 * counts as registered once the user has entered a first correct code.
 */
package com.dravanix.tfa.domain.app.infrastructure;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class TfaAuthAppRegistration {

    @Id
    @Column(length = 36)
    private String userUuid;

    @Column(nullable = false)
    private String secret;

    private boolean registered;

    @Column(nullable = false)
    private Instant createdAt;

    public TfaAuthAppRegistration(final String userUuid, final String secret, final Instant createdAt) {
        this.userUuid = userUuid;
        this.secret = secret;
        this.createdAt = createdAt;
    }
}
