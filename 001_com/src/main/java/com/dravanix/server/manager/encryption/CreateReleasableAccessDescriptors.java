/*
 * Once a user has a public key, prepares a keyless (releasable) access descriptor under that key's
 * hash for every encrypted file and message the user received without one. The senders later fill
 * in the access keys, encrypted with the new public key, through the pending-descriptor release.
 */
package com.dravanix.server.manager.encryption;

import com.dravanix.model.IUser;
import com.dravanix.server.model.AccessDescriptor;
import com.dravanix.server.persistence.misc.IAccessDescriptorRepository;
import com.dravanix.server.persistence.misc.IReleasableAccessibleRepository;
import com.dravanix.service.CreationAwareService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class CreateReleasableAccessDescriptors {

    private final IReleasableAccessibleRepository releasableAccessibleRepository;
    private final IAccessDescriptorRepository accessDescriptorRepository;
    private final CreationAwareService creationAwareService;

    /**
     * Files come before messages in the result. Accessibles the user already holds a descriptor
     * for under the current hash are skipped, so a second call creates nothing new.
     */
    @Transactional
    public List<AccessDescriptor> createReleasableAccessDescriptors(IUser user) {
        String userUuid = user.getUuid();
        String publicKeyHash = user.getPublicKeyHash();

        List<String> accessibleUuids = new ArrayList<>(
                releasableAccessibleRepository.findFileUuidsOfMemberWithoutAccessDescriptor(userUuid, publicKeyHash));
        accessibleUuids.addAll(
                releasableAccessibleRepository.findMessageUuidsOfRecipientWithoutAccessDescriptor(userUuid, publicKeyHash));

        List<AccessDescriptor> releasable = accessibleUuids.stream()
                .map(accessibleUuid -> AccessDescriptor.createReleasable(userUuid, publicKeyHash, accessibleUuid))
                .toList();
        releasable.forEach(accessDescriptor -> creationAwareService.setCreationData(accessDescriptor, user));

        List<AccessDescriptor> saved = accessDescriptorRepository.saveAll(releasable);
        log.info("Created #{} releasable access descriptors for user [{}]", saved.size(), userUuid);
        return saved;
    }
}
