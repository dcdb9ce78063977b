/*
 * Stores the access key that a releasing user encrypted for another user, named by email address,
 * for an accessible (a file node or a delivery message, also given by its delivery share uuid).
 * The address is looked up among the local users; the key manager then stores or fills the user's
 * descriptor, keeps a key released before, and grants what the key opens. An address without a
 * user gives an empty result.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.infrastructure.CreateAccessDescriptorFromPartner;
import com.dravanix.secumails.domain.delivery.model.AccessDescriptorWithEmailDTO;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.util.LogMaskingUtil;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class AccessDescriptorByEMailHandler {

    private final FindUserByEmail findUserByEmail;

    private final CreateAccessDescriptorFromPartner createAccessDescriptor;

    /**
     * The address is trimmed and lowercased, as stored addresses are kept. Returns the stored
     * descriptor with the address as given, and the accessible uuid of the file node or message
     * itself, also when a delivery share uuid was given.
     */
    public Optional<AccessDescriptorWithEmailDTO> storeAccessDescriptorForUser(UUID accessibleUuid, String email,
            String accessKey, String publicKeyHash) {
        final IUser user = this.findUserByEmail.findUserByEmail(StringUtils.lowerCase(StringUtils.trim(email)));
        if (user == null) {
            log.info("No user with address [{}] to store an access descriptor for accessible [{}]",
                    LogMaskingUtil.anonymizeEmail(email), accessibleUuid);
            return Optional.empty();
        }
        final IAccessDescriptor accessDescriptor = this.createAccessDescriptor.createAccessDescriptorWithAccessibleProxyUuid(
                user.getUuid(), accessKey, publicKeyHash, accessibleUuid.toString());
        return Optional.of(new AccessDescriptorWithEmailDTO(UUID.fromString(accessDescriptor.getAccessibleUuid()), email,
                accessDescriptor.getAccessKey(), accessDescriptor.getPublicKeyHash()));
    }
}
