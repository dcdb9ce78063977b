/*
 * Looks up stored accounts as UserData and creates new SAML accounts. Lookups by UUID, username
 * and e-mail give an empty Optional when nothing matches; the external id compares case-sensitively.
 */
package com.dravanix.user.domain.user.infrastructure;

import java.util.List;
import java.util.Optional;

public interface UserDataPort {

    Optional<UserData> findByUuid(String uuid);

    Optional<UserData> findByUsername(String lowercaseUsername);

    Optional<UserData> findByEmail(String lowercaseEmail);

    List<UserData> findAllByCaseSensitiveExternalId(String externalId);

    UserData createSamlUser(NewSamlUser newSamlUser);
}
