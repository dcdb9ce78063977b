/*
 * Extends IEncryptionService with operations on the logged-in user's access descriptors and on the
 * lock of that user's public key.
 */
package com.dravanix.server.manager.encryption;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.service.IEncryptionService;

import java.util.List;

public interface IEncryptionManager extends IEncryptionService {

    void deleteAccessDescriptorByUuid(String accessDescriptorUuid);

    /**
     * Searches for old access descriptors of the logged in user.
     *
     * @param offset starting position of result rows
     * @param limit  maximum amount of data rows to retrieve
     * @return a list of old access descriptors
     */
    List<IAccessDescriptor> findOldAccessDescriptorsOfLoggedInUser(int offset, int limit);

    /**
     * The implementation sets the lock only when none exists and throws if one is already set.
     */
    void lockPublicKeyForLoggedInUser(String newPublicKey);

    void removeObsoleteAccessDescriptorsForLoggedInUser();

    void resetPublicKeyLockForLoggedInUser();

    /**
     * Each uploaded entry becomes one stored descriptor owned by the logged-in user.
     */
    void saveAccessDescriptorsForLoggedInUser(List<UploadedAccessDescriptor> accessDescriptorList);

}
