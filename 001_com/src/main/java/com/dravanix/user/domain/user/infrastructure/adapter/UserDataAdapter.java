/*
 * Implements UserDataPort on top of the user repository by turning repository projections and
 * freshly created User entities into UserData records. Lookups by UUID, username and email return
 * an Optional, which is empty when no row matches. Lookup by external id returns a list, possibly
 * empty. Creation is delegated to CreateSamlUser and the saved entity is converted the same way.
 */
package com.dravanix.user.domain.user.infrastructure.adapter;

import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.infrastructure.NewSamlUser;
import com.dravanix.user.domain.user.infrastructure.UserData;
import com.dravanix.user.domain.user.infrastructure.UserDataPort;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
class UserDataAdapter implements UserDataPort {

    private final IUserRepository userRepository;

    private final CreateSamlUser createSamlUser;

    @Override
    public Optional<UserData> findByUuid(String uuid) {
        return userRepository.findUserDataByUuid(uuid)
            .map(UserDataAdapter::toUserData);
    }

    @Override
    public Optional<UserData> findByUsername(String lowercaseUsername) {
        return userRepository.findUserDataByUsername(lowercaseUsername)
            .map(UserDataAdapter::toUserData);
    }

    @Override
    public Optional<UserData> findByEmail(String lowercaseEmail) {
        return userRepository.findUserDataByAddress(lowercaseEmail)
            .map(UserDataAdapter::toUserData);
    }

    @Override
    public List<UserData> findAllByCaseSensitiveExternalId(String externalId) {
        // Only rows whose external id equals the argument exactly are kept. A row stored as "abc"
        // is dropped when "ABC" is looked up, even if the repository returned it.
        return userRepository.findUserDataByExternalId(externalId).stream()
            .filter(view -> externalId.equals(view.getExternalId()))
            .map(UserDataAdapter::toUserData)
            .toList();
    }

    @Override
    public UserData createSamlUser(NewSamlUser newSamlUser) {
        return toUserData(createSamlUser.create(newSamlUser));
    }

    /**
     * Maps a repository projection. The username falls back to the address when it is null or
     * empty: username "" with address "a@b" yields username "a@b".
     */
    private static UserData toUserData(IUserRepository.UserDataView userDataView) {
        String username = StringUtils.isEmpty(userDataView.getUsername()) ? userDataView.getAddress() : userDataView.getUsername();
        return new UserData(
            userDataView.getUuid(),
            username,
            userDataView.getExternalId(),
            userDataView.getAddress(),
            userDataView.getFirstName(),
            userDataView.getLastName(),
            userDataView.isEnabled(),
            userDataView.isSystemUser(),
            userDataView.isSystemManagedUser()
        );
    }

    /**
     * Maps a just-created entity; unlike the projection variant, the username is copied as is with
     * no address fallback.
     */
    private static UserData toUserData(User user) {
        return new UserData(
            user.getUuid(),
            user.getUsername(),
            user.getExternalId(),
            user.getAddress(),
            user.getFirstName(),
            user.getLastName(),
            user.isEnabled(),
            user.isSystemUser(),
            user.isSystemManagedUser()
        );
    }
}
