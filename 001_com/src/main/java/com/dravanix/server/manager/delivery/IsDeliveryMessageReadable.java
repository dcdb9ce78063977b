/*
 * Tells whether a user can read the message of a delivery share: below security level 4 (stored
 * as 30) the message needs no key, from there on the user must hold a released key for it under
 * the user's current public key hash.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IShare;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.misc.IAccessDescriptorRepository;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class IsDeliveryMessageReadable {

    /**
     * Stored security level from which a delivery's message is end-to-end encrypted, as in
     * IDeliveryManager#hasUserAccessToShare.
     */
    private static final int SECURITY_LEVEL_ENCRYPTED_MESSAGE = 30;

    private final IUserRepository userRepository;
    private final IAccessDescriptorRepository accessDescriptorRepository;

    /**
     * An unknown user cannot read an encrypted message.
     */
    @Transactional(readOnly = true)
    public boolean isDeliveryMessageReadable(IShare share, String userUuid) {
        if (share.getSecurityLevel() < SECURITY_LEVEL_ENCRYPTED_MESSAGE) {
            return true;
        }
        IUser user = userRepository.findByUuid(userUuid);
        if (user == null) {
            return false;
        }
        IAccessDescriptor accessDescriptor = accessDescriptorRepository
                .findForMessagesByDeliveryShareUuidAndUserUuidAndPublicKeyHash(share.getUuid(), userUuid, user.getPublicKeyHash());
        return accessDescriptor != null && accessDescriptor.getAccessKey() != null;
    }
}
