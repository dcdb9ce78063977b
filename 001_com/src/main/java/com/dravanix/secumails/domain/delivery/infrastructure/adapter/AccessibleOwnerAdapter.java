/*
 * Finds the uuid of the member that owns an accessible item. It tries, in turn, a delivery share
 * with that uuid, a delivery share whose template message has it, and the share of a file node
 * with it. All lookups run in one read-only transaction, and any miss yields an empty result.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.adapter;

import com.dravanix.model.IFileNode;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.IUUIDAware;
import com.dravanix.secumails.domain.delivery.infrastructure.FindAccessibleOwner;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.node.IShareRepository;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@AllArgsConstructor(access = lombok.AccessLevel.PUBLIC)
public class AccessibleOwnerAdapter implements FindAccessibleOwner {

    private final IDeliveryShareRepository deliveryShareRepository;
    private final IFileNodeRepository fileNodeRepository;
    private final IShareRepository shareRepository;

    @Override
    @Transactional(readOnly = true)
    public Optional<String> findOwnerOf(String accessibleUuid) {
        if (accessibleUuid == null || accessibleUuid.isBlank()) {
            return Optional.empty();
        }
        IShare share = deliveryShareRepository.findByUuid(accessibleUuid);
        if (share == null) {
            // the accessible may be the message of a delivery template
            share = deliveryShareRepository.findByDeliveryTemplateMessageUuid(accessibleUuid);
        }
        if (share == null) {
            final IFileNode fileNode = fileNodeRepository.findByUuid(accessibleUuid);
            // A file node with state 4 or above yields empty without a lookup of its share.
            if (fileNode == null || fileNode.getState() >= 4) {
                return Optional.empty();
            }
            share = shareRepository.findByNodeUuid(accessibleUuid);
        }
        // An owner membership with state 40 or above counts as no owner: for example, state 39
        // returns the member's uuid, while state 40 returns empty.
        return Optional.ofNullable(share)
                .map(IShare::getOwner)
                .filter(shareMembership -> shareMembership.getState() < 40)
                .map(IShareMembership::getShareMember)
                .map(IUUIDAware::getUuid);
    }

}
