/*
 * A one-time key with which a user starts a process, such as a password reset, without logging
 * in. While it is valid it grants its roles.
 */
package com.dravanix.server.model.process;

import com.dravanix.model.IAuthenticationTicket;
import com.dravanix.model.IEntity;
import com.dravanix.server.model.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
public class AuthenticationTicket extends BaseEntity implements IAuthenticationTicket {

    private static final long serialVersionUID = 1L;

    /**
     * Each new ticket draws a random UUID, whose 36-character string fits the column; the unique
     * constraint lets a key name at most one ticket.
     */
    @Column(length = 36, nullable = false, unique = true)
    private String authenticationKey = UUID.randomUUID().toString();

    @Column(length = 36)
    private String userUuid;

    private long expirationTimestamp;

    /**
     * Eager fetching loads the role names together with the ticket.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    private Set<String> roles = new HashSet<>();

    public AuthenticationTicket(String userUuid, long expirationTimestamp, Set<String> roles) {
        this.userUuid = userUuid;
        this.expirationTimestamp = expirationTimestamp;
        // Copies the given roles into a set of the ticket's own, so later changes to the caller's
        // set do not reach the ticket; a null set throws a NullPointerException.
        this.roles = new HashSet<>(roles);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return AuthenticationTicket.class;
    }
}
