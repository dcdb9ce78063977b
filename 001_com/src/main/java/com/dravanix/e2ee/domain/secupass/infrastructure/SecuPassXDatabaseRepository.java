/*
 * The SecuPasses X: the key pair and the version-2 key material on the user entity, and the
 * version-3 encrypted private key in SecuPassEntity. An update replaces the encrypted private keys
 * and the salt; a reset removes the SecuPass X with the key pair and announces it.
 */
package com.dravanix.e2ee.domain.secupass.infrastructure;

import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.e2ee.domain.files.model.UserFileEncryptedKeys;
import com.dravanix.e2ee.domain.secupass.model.SecuPassDomainErrorCode;
import com.dravanix.e2ee.domain.secupass.model.SecuPassError;
import com.dravanix.e2ee.domain.secupass.model.SecuPassX;
import com.dravanix.e2ee.domain.secupass.model.SecuPassesX;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.accessDescriptor.application.RegisterKeyPair;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.UserSecuPassReset;

import io.vavr.control.Either;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.transaction.support.TransactionTemplate;

/**
 * Each operation runs its work inside a TransactionTemplate callback, so the user and the
 * SecuPassEntity row are read and changed in one transaction that rolls back when the callback
 * throws.
 */
@RequiredArgsConstructor
public class SecuPassXDatabaseRepository implements SecuPassesX {

    private final ISecurityManager securityManager;
    private final IUserRepository userRepository;
    private final SecuPassEntityRepository secuPassEntityRepository;
    private final UserFileEncryptedKeys userFileEncryptedKeys;
    private final DomainEventPublisher domainEventPublisher;
    /**
     * All three operations decide through this mapper whether a SecuPass X exists, so its checks
     * define what counts as not found.
     */
    private final DomainModelMapper domainModelMapper;
    private final RegisterKeyPair registerKeyPair;
    private final TransactionTemplate transactionTemplate;

    @Override
    public Optional<SecuPassX> findBy(SecutransferUserId owner) {
        // The stored version-3 row is looked up first, and the user is loaded only when that row
        // exists; the result is empty when the row is missing or the mapper rejects the user.
        return transactionTemplate.execute(status -> secuPassEntityRepository.findById(owner.getId().toString())
                .flatMap(stored -> domainModelMapper.toSecuPassX(owner, userRepository.findByUuid(owner.getId().toString()), stored)));
    }

    @Override
    public Either<SecuPassError, SecuPassX> update(SecutransferUserId owner, String encryptedPrivateKeyV3, String encryptedPrivateKeyV2,
                                                   String encryptedPrivateKeyV2Salt) {
        return transactionTemplate.execute(status -> {
            IUser user = userRepository.findByUuid(owner.getId().toString());
            Optional<SecuPassEntity> stored = secuPassEntityRepository.findById(owner.getId().toString());
            // Applies the same existence test as findBy, so update never creates a SecuPass X; the
            // mapper also rules out a null user before the setters below use it.
            if (stored.isEmpty() || domainModelMapper.toSecuPassX(owner, user, stored.get()).isEmpty()) {
                return notFound();
            }
            // The row is loaded inside this transaction and never saved explicitly, so JPA writes
            // the new version-3 key when the transaction commits.
            stored.get().setEncryptedPrivateKey(encryptedPrivateKeyV3);
            // The version-2 key and its salt go on the user while the public key stays, so the
            // answer's public key hash is unchanged.
            user.updatePrivateKey(encryptedPrivateKeyV2);
            user.updateSecuPassGenerationSalt(encryptedPrivateKeyV2Salt);
            // Mapped again after the writes so the answer carries the new keys; should the mapper
            // now give empty, orElseThrow throws inside the callback and the whole update rolls
            // back.
            return Either.right(domainModelMapper.toSecuPassX(owner, user, stored.get()).orElseThrow());
        });
    }

    @Override
    public Either<SecuPassError, SecuPassX> reset(SecutransferUserId owner) {
        return transactionTemplate.execute(status -> {
            IUser user = userRepository.findByUuid(owner.getId().toString());
            // The SecuPass X is composed before anything is deleted, so the answer returns it as
            // it was.
            Optional<SecuPassX> secuPassX = secuPassEntityRepository.findById(owner.getId().toString())
                    .flatMap(stored -> domainModelMapper.toSecuPassX(owner, user, stored));
            if (secuPassX.isEmpty()) {
                return notFound();
            }
            // The version-3 row goes first, then the key pair on the user; the event is published
            // inside the same callback, after both changes.
            secuPassEntityRepository.deleteById(owner.getId().toString());
            user.resetEncryptionKeys();
            user.resetPublicKeyLock();
            domainEventPublisher.publish(UserSecuPassReset.from(owner.getId()));
            return Either.right(secuPassX.get());
        });
    }

    /**
     * The one Left that update and reset both return when the user has no SecuPass X.
     */
    private static Either<SecuPassError, SecuPassX> notFound() {
        return Either.left(SecuPassError.from(SecuPassDomainErrorCode.SECU_PASS_X_NOT_FOUND));
    }

    /**
     * Composes a SecuPass X from what SecuPass and the version-2 SecuPass read off the user, and
     * the stored version-3 key; empty when the user lacks either of them.
     */
    @RequiredArgsConstructor
    public static class DomainModelMapper {

        private final SecuPassDatabaseRepository.DomainModelMapper secuPassMapper;
        private final SecuPassV2DatabaseRepository.DomainModelMapper secuPassV2Mapper;

        /**
         * Needs both mappers to agree: the SecuPass mapper wants encryption on and a public key,
         * the version-2 mapper encryption on and a private key. For example, a user with a public
         * key but an empty private key gives empty even though a row is stored.
         */
        public Optional<SecuPassX> toSecuPassX(SecutransferUserId owner, IUser user, SecuPassEntity stored) {
            return secuPassMapper.toSecuPass(owner, user).flatMap(secuPass -> secuPassV2Mapper.toSecuPassV2(owner, user)
                    .map(secuPassV2 -> SecuPassX.from(secuPass, secuPassV2, stored.getEncryptedPrivateKey())));
        }
    }
}
