/*
 * The version-2 SecuPasses, kept on the user entity: the encrypted private key and its salt next
 * to the public key. A reset clears the key pair and announces it.
 */
package com.dravanix.e2ee.domain.secupass.infrastructure;

import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.e2ee.domain.secupass.model.SecuPassDomainErrorCode;
import com.dravanix.e2ee.domain.secupass.model.SecuPassError;
import com.dravanix.e2ee.domain.secupass.model.SecuPassV2;
import com.dravanix.e2ee.domain.secupass.model.SecuPassesV2;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.UserSecuPassReset;

import io.vavr.control.Either;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
public class SecuPassV2DatabaseRepository implements SecuPassesV2 {

    private final ISecurityManager securityManager;
    private final IUserRepository userRepository;
    private final DomainEventPublisher domainEventPublisher;
    private final DomainModelMapper domainModelMapper;

    @Override
    @Transactional
    public Either<SecuPassError, SecuPassV2> reset(SecutransferUserId owner) {
        IUser user = userRepository.findByUuid(owner.getId().toString());
        Optional<SecuPassV2> secuPass = domainModelMapper.toSecuPassV2(owner, user);
        if (secuPass.isEmpty()) {
            return Either.left(SecuPassError.from(SecuPassDomainErrorCode.SECU_PASS_V2_NOT_FOUND));
        }
        user.resetEncryptionKeys();
        user.resetPublicKeyLock();
        domainEventPublisher.publish(UserSecuPassReset.from(owner.getId()));
        return Either.right(secuPass.get());
    }

    /**
     * Reads the version-2 SecuPass off the user: present while end-to-end encryption is on and the
     * user holds an encrypted private key.
     */
    public static class DomainModelMapper {

        public Optional<SecuPassV2> toSecuPassV2(SecutransferUserId owner, IUser user) {
            if (user == null || !user.isE2eEnabled() || StringUtils.isEmpty(user.getPrivateKey())) {
                return Optional.empty();
            }
            return Optional.of(new SecuPassV2(owner, user.getPrivateKey(), user.getSecuPassGenerationSalt()));
        }
    }
}
