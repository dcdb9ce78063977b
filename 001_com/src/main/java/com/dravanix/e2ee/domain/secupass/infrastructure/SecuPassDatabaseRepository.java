/*
 * The users' SecuPasses as the user table keeps them: a user has one once end-to-end encryption
 * is enabled for the account and its public key is stored.
 */
package com.dravanix.e2ee.domain.secupass.infrastructure;

import com.dravanix.e2ee.domain.secupass.model.SecuPass;
import com.dravanix.e2ee.domain.secupass.model.SecuPasses;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
public class SecuPassDatabaseRepository implements SecuPasses {

    private final IUserRepository userRepository;
    private final DomainModelMapper domainModelMapper = new DomainModelMapper();

    @Override
    @Transactional(readOnly = true)
    public Optional<SecuPass> findBy(SecutransferUserId secutransferUserId) {
        return domainModelMapper.toSecuPass(secutransferUserId, userRepository.findByUuid(secutransferUserId.getId().toString()));
    }

    /**
     * Reads the SecuPass off the user: present while end-to-end encryption is on and the user
     * holds a public key.
     */
    public static class DomainModelMapper {

        public Optional<SecuPass> toSecuPass(SecutransferUserId secutransferUserId, IUser user) {
            // getPublicKey answers null while end-to-end encryption is off for the user.
            if (user == null || !user.isE2eEnabled() || StringUtils.isEmpty(user.getPublicKey())) {
                return Optional.empty();
            }
            return Optional.of(new SecuPass(secutransferUserId, user.getPublicKeyHash()));
        }
    }
}
