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

    @Override
    @Transactional(readOnly = true)
    public Optional<SecuPass> findBy(SecutransferUserId secutransferUserId) {
        IUser user = userRepository.findByUuid(secutransferUserId.getId().toString());
        // getPublicKey answers null while end-to-end encryption is off for the user.
        if (user == null || !user.isE2eEnabled() || StringUtils.isEmpty(user.getPublicKey())) {
            return Optional.empty();
        }
        return Optional.of(new SecuPass(secutransferUserId, user.getPublicKeyHash()));
    }
}
