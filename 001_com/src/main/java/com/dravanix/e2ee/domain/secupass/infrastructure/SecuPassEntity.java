/*
 * The stored part of a user's SecuPass X that the user entity does not hold: the private key
 * encrypted for the version-3 clients.
 */
package com.dravanix.e2ee.domain.secupass.infrastructure;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class SecuPassEntity {

    @Id
    @Column(length = 36)
    private String userUuid;

    @Column(length = 16777215, nullable = false)
    private String encryptedPrivateKey;
}
