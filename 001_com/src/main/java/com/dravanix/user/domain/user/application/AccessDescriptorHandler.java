/*
 * Stores the access key that a releasing user encrypted for another user, named by uuid, for an
 * accessible (a file node or a delivery message, also given by its delivery share uuid). The key
 * manager does the work: it stores or fills the user's descriptor, keeps a key released before,
 * and grants what the key opens. An unknown user gives an empty result.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.secumails.domain.delivery.infrastructure.CreateAccessDescriptorFromPartner;
import com.dravanix.secumails.domain.delivery.model.AccessDescriptorDTO;
import com.dravanix.server.manager.user.FindUserByUuid;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class AccessDescriptorHandler {

    private final FindUserByUuid findUserByUuid;

    private final CreateAccessDescriptorFromPartner createAccessDescriptor;

    /**
     * Returns the stored descriptor, whose accessible uuid is that of the file node or message
     * itself, also when a delivery share uuid was given.
     */
    public Optional<AccessDescriptorDTO> storeAccessDescriptorForUser(UUID accessibleUuid, UUID userUuid,
            String accessKey, String publicKeyHash) {
        if (!this.findUserByUuid.existsByUuid(userUuid.toString())) {
            log.info("No user [{}] to store an access descriptor for accessible [{}]", userUuid, accessibleUuid);
            return Optional.empty();
        }
        final IAccessDescriptor accessDescriptor = this.createAccessDescriptor.createAccessDescriptorWithAccessibleProxyUuid(
                userUuid.toString(), accessKey, publicKeyHash, accessibleUuid.toString());
        return Optional.of(new AccessDescriptorDTO(UUID.fromString(accessDescriptor.getAccessibleUuid()),
                UUID.fromString(accessDescriptor.getUserUuid()), accessDescriptor.getAccessKey(),
                accessDescriptor.getPublicKeyHash()));
    }
}
