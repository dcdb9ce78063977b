/*
 * Turns recipient addresses into the stored user accounts they belong to. A single recipient may
 * also be named by the external id a directory gave its account; a recipient that names no
 * account is reported with RecipientNotFoundException.
 */
package com.dravanix.server.manager.security;

import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ResolveUser {

    private final IUserRepository userRepository;

    /**
     * The stored user whose address is the given one (compared trimmed and lowercased, as
     * addresses are stored) or, failing that, the one user whose external id it is. Several users
     * sharing the external id count as none, since the recipient would be ambiguous.
     *
     * @throws RecipientNotFoundException when no single user matches
     */
    public IUser resolveUserFromDatabase(String recipientEMailOrExternId) throws RecipientNotFoundException {
        if (StringUtils.isBlank(recipientEMailOrExternId)) {
            throw new RecipientNotFoundException(recipientEMailOrExternId);
        }
        final IUser byAddress = userRepository.findByAddress(StringUtils.lowerCase(recipientEMailOrExternId.trim()));
        if (byAddress != null) {
            return byAddress;
        }
        final List<IUserRepository.UserDataView> byExternalId = userRepository.findUserDataByExternalId(recipientEMailOrExternId.trim());
        if (byExternalId.size() == 1) {
            final IUser user = userRepository.findByUuid(byExternalId.getFirst().getUuid());
            if (user != null) {
                return user;
            }
        }
        throw new RecipientNotFoundException(recipientEMailOrExternId);
    }

    /**
     * The stored users of the given addresses, in the order of the addresses; an address without
     * a stored user is left out, as is a repeated one. Directory accounts are found once their
     * first login has stored them.
     */
    public List<IUser> resolveUsersByAddressFromDatabaseOrLdap(Collection<String> addresses) {
        final List<String> normalized = addresses.stream()
                .filter(StringUtils::isNotBlank)
                .map(address -> StringUtils.lowerCase(address.trim()))
                .distinct()
                .toList();
        if (normalized.isEmpty()) {
            return List.of();
        }
        final Map<String, IUser> usersByAddress = userRepository.findAllByAddressIn(normalized).stream()
                .collect(Collectors.toMap(IUser::getEmail, Function.identity(), (first, _) -> first));
        return normalized.stream()
                .map(usersByAddress::get)
                .filter(Objects::nonNull)
                .toList();
    }
}
