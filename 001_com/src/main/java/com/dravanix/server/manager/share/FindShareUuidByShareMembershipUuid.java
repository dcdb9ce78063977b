/*
 * Finds the share a membership belongs to: the membership gives the share's uuid, and the share
 * is loaded by it. Null when there is no such membership or share.
 */
package com.dravanix.server.manager.share;

import com.dravanix.model.IShare;
import com.dravanix.server.persistence.misc.IShareMembershipRepository;
import com.dravanix.server.persistence.node.IShareRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindShareUuidByShareMembershipUuid {

    private final IShareMembershipRepository shareMembershipRepository;
    private final IShareRepository shareRepository;

    public IShare findShareByShareMembershipUuid(String shareMembershipUuid) {
        return shareMembershipRepository.findShareUuidByUuid(shareMembershipUuid)
                .map(shareRepository::findByUuid)
                .orElse(null);
    }
}
