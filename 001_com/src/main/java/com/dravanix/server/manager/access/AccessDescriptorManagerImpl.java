/*
 * Access descriptor maintenance on top of IAccessDescriptorRepository. Descriptors are keyed by
 * the uuid of what they open (a file node or a message), so deleting by that uuid removes the
 * descriptors of every user. The share check reads the database uncached, because it is asked
 * right after a key was released in the same transaction.
 */
package com.dravanix.server.manager.access;

import com.dravanix.model.IFileNode;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.misc.IAccessDescriptorRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component("accessDescriptorManager")
@RequiredArgsConstructor
public class AccessDescriptorManagerImpl implements IAccessDescriptorManager {

    private final IAccessDescriptorRepository accessDescriptorRepository;

    @Override
    @Transactional
    public void deleteAccessDescriptorsForFileNode(IFileNode fileNode) {
        int deleted = accessDescriptorRepository.deleteByAccessibleUuid(fileNode.getUuid());
        log.debug("Deleted #{} access descriptors for file [{}]", deleted, fileNode.getUuid());
    }

    @Override
    @Transactional
    public void deleteAccessDescriptorsForMessage(IDeliveryShare deliveryShare) {
        var deliveryTemplate = deliveryShare.getDeliveryTemplate();
        // A share deleted before its deliveries were registered has no template and no message.
        if (deliveryTemplate == null || deliveryTemplate.getMessage() == null) {
            return;
        }
        String messageUuid = deliveryTemplate.getMessage().getUuid();
        int deleted = accessDescriptorRepository.deleteByAccessibleUuid(messageUuid);
        log.debug("Deleted #{} access descriptors for message [{}] of delivery share [{}]", deleted, messageUuid,
                deliveryShare.getUuid());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasUserAccessDescriptorsForAllInShare(String userUuid, String shareUuid) {
        return accessDescriptorRepository.hasForAllFilesOfShareUncached(shareUuid, userUuid);
    }
}
