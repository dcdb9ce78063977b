/*
 * Tells whether a user group can receive end-to-end encrypted content: it can when none of its
 * members has end-to-end encryption disabled, so a group without members counts as compatible.
 */
package com.dravanix.server.manager.security;

import com.dravanix.model.IUserGroup;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class IsGroupE2eCompatible {

    private final IUserRepository userRepository;

    public boolean isGroupE2eCompatible(IUserGroup group) {
        return !userRepository.existsByGroupsNameEqualsAndE2eEnabledFalse(group.getName());
    }
}
