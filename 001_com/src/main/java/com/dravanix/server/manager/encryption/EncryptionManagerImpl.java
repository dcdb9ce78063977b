/*
 * Manages the logged-in user's access descriptors and public key lock. Each method first resolves
 * the current user through FindLoggedInUser, then reads or writes through the user and access
 * descriptor repositories, and the class-level @Transactional makes each public call a single
 * transaction. The lock is set once by lockPublicKeyForLoggedInUser and cleared by
 * resetPublicKeyLockForLoggedInUser, which also regenerates the key hash.
 * removeObsoleteAccessDescriptorsForLoggedInUser regenerates that hash and then deletes every
 * descriptor stored under a different hash.
 */
package com.dravanix.server.manager.encryption;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.e2ee.domain.secupass.application.HasSecuPassForUserWithEmailService;
import com.dravanix.exception.CryptoRuntimeException;
import com.dravanix.exception.SecuPassRuntimeException;
import com.dravanix.model.IAccessDescriptor;
import com.dravanix.server.manager.key.LegacyAccessKey;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.model.AccessDescriptor;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.misc.IAccessDescriptorRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.service.CreationAwareService;
import com.dravanix.util.Assert;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Transactional
@Component("encryptionManager")
@AllArgsConstructor
public class EncryptionManagerImpl implements IEncryptionManager {

    private final ISecurityManager securityManager;
    private final FindLoggedInUser findLoggedInUser;

    private final IAccessDescriptorRepository accessDescriptorRepository;

    private final IUserRepository userRepository;

    /**
     * Optional because the service bean may be absent; when it is, the SecuPass V3 check is
     * skipped and never blocks a caller.
     */
    private final Optional<HasSecuPassForUserWithEmailService> hasSecuPassForUserWithEmailService;

    private final CreationAwareService creationAwareService;

    /**
     * Throws only when the lookup succeeded and reported true; a failed lookup lets the caller
     * continue.
     */
    private void throwExceptionIfUserHasSecuPassV3(String userEmail) {
        if (this.hasSecuPassForUserWithEmailService.isPresent()) {
            var either = this.hasSecuPassForUserWithEmailService.get().hasSecuPassForUserWithEmail(userEmail);
            // Boolean.TRUE.equals also treats a null result as false.
            if (Result.hasSucceeded(either) && Boolean.TRUE.equals(either.get())) {
                throw new CryptoRuntimeException("SecuPass can not be changed if user has SecuPassV3");
            }
        }
    }

    @Override
    @Transactional
    public void deleteAccessDescriptorByUuid(String accessDescriptorUuid) {
        // Rejects a null uuid before the repository is called.
        Assert.notNull(accessDescriptorUuid, "No uuid provided for deletion of accessdescriptor");
        log.debug("Deleting AccessDescriptor [{}]", accessDescriptorUuid);

        this.accessDescriptorRepository.deleteByUuid(accessDescriptorUuid);
    }

    @Override
    public List<IAccessDescriptor> findOldAccessDescriptorsOfLoggedInUser(int offset, int limit) {
        var user = this.findLoggedInUser.findLoggedInUser();
        if (user == null) {
            log.debug("Can not load old access descriptors for not logged in user");
            return Collections.emptyList();
        }

        // The user's current public key hash is passed along, so the security manager can separate
        // old keys from current ones.
        return this.securityManager.findOldAccessKeysForUser(user.getUuid(), user.getPublicKeyHash(), offset, limit);
    }

    @Override
    public boolean isE2eAccount(String userIdentifier) {
        return this.securityManager.isE2EAccount(userIdentifier);
    }

    @Override
    @Transactional
    public void lockPublicKeyForLoggedInUser(String newPublicKey) {
        var user = this.findLoggedInUser.findLoggedInUser();
        if (user == null) {
            log.debug("Can not load public key for not loggedin user");
            return;
        }

        // This runs before the lock check, so a V3 user gets CryptoRuntimeException even when no
        // lock is set.
        throwExceptionIfUserHasSecuPassV3(user.getEmail());

        // isEmpty covers both null and "". An existing lock is never overwritten; the call throws
        // instead.
        if (StringUtils.isEmpty(user.getPublicKeyLock())) {
            user.setPublicKeyLock(newPublicKey);
            // The repository's save needs the concrete User type, so this cast fails with
            // ClassCastException if another implementation is returned.
            this.userRepository.save((User) user);
        } else {
            throw new SecuPassRuntimeException("The SecuPass for Logged in user is currently Locked!");
        }
    }

    @Override
    @Transactional
    public void removeObsoleteAccessDescriptorsForLoggedInUser() {
        var user = this.findLoggedInUser.findLoggedInUser();
        // Unlike the other methods, a missing user is an error here and not a silent no-op.
        if (user == null)
            throw new IllegalStateException("Can not remove old access descriptors. Logged in user is not defined.");

        // The hash is regenerated and saved before the delete, so the delete compares against the
        // fresh value. For example, if the hash becomes H2, rows stored under H1 are deleted and
        // rows under H2 are kept.
        user.generatePublicKeyHash();
        this.userRepository.save((User) user);

        log.info("Removing obsolete access descriptors for user [{}]. Public key hash is: {}", user.getUuid(),
                user.getPublicKeyHash());
        // Returns the number of deleted rows, which is only logged.
        var affectedRows = this.accessDescriptorRepository.deleteByUserUuidAndPublicKeyHashNot(user.getUuid(),
                user.getPublicKeyHash());

        log.info("Deleted #{} obsolete access descriptors of user [{}]", affectedRows, user.getUuid());
    }

    @Override
    @Transactional
    public void resetPublicKeyLockForLoggedInUser() {
        var user = this.findLoggedInUser.findLoggedInUser();
        if (user == null)
            return;

        // The lock is cleared and the hash regenerated before the one save, so both changes are
        // persisted together.
        user.resetPublicKeyLock();
        user.generatePublicKeyHash();
        this.userRepository.save((User) user);
    }

    @Override
    @Transactional
    public void saveAccessDescriptorsForLoggedInUser(List<UploadedAccessDescriptor> accessDescriptorList) {
        var user = this.findLoggedInUser.findLoggedInUser();
        if (user == null)
            throw new IllegalStateException("Can not save access descriptors. Logged in user is not defined.");
        var userUuid = user.getUuid();

        // The owner uuid always comes from the logged-in user and never from the upload. Each
        // access key is passed through LegacyAccessKey, and its value is what gets stored.
        var accessDescriptorsToStore = accessDescriptorList.stream()
                .map(uploadedAd -> {
                    var accessKey = new LegacyAccessKey(uploadedAd.accessKey());
                    return new AccessDescriptor(userUuid, accessKey.value(), uploadedAd.publicKeyHash(), uploadedAd.accessibleUuid());
                })
                .toList();

        // Creation data is set on every descriptor before saveAll, so all of them are persisted
        // with it.
        accessDescriptorsToStore.forEach(ad -> this.creationAwareService.setCreationData(ad, user));

        this.accessDescriptorRepository.saveAll(accessDescriptorsToStore);

        log.debug("Stored #{} access descriptors", accessDescriptorList.size());
    }
}
