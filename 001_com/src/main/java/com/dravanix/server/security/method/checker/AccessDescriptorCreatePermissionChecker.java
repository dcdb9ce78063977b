/*
 * Decides whether a user may act on an entry identified by a UUID. Access is granted when
 * FindAccessibleOwner reports the user as owner. Otherwise the UUID must name a file node with
 * state below 4 that has a share, and the user must pass mayReleaseFile. Because the base no
 * longer requires a user or an argument, check treats nulls itself by denying. The checkPermission
 * override adds a read-only transaction around all lookups.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IFileNode;
import com.dravanix.model.IShare;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.infrastructure.FindAccessibleOwner;
import com.dravanix.server.persistence.node.IFileNodeRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("accessDescriptorCreatePermissionChecker")
@RequiredArgsConstructor
public class AccessDescriptorCreatePermissionChecker extends BasePermissionChecker {

    private final FindAccessibleOwner findAccessibleOwner;
    private final IFileNodeRepository fileNodeRepository;

    @Override
    @Transactional(readOnly = true)
    public boolean checkPermission(IUser loggedInUser, Object arg) {
        // This delegates unchanged; the override exists to carry @Transactional, which applies
        // only when the call goes through the Spring proxy.
        return super.checkPermission(loggedInUser, arg);
    }

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        // The argument may be null, a UUID, a String, or an IUUIDAware; any other type makes
        // verifyObject throw IllegalArgumentException. A null or blank UUID is denied.
        String entryUuid = extractUuidFromArgument(argument, IUUIDAware.class);
        if (loggedInUser == null || entryUuid == null || entryUuid.isBlank()) {
            return false;
        }
        // If the owner matches, access is granted at once, with no check of the node's state or
        // share.
        if (findAccessibleOwner.findOwnerOf(entryUuid).filter(loggedInUser.getUuid()::equals).isPresent()) {
            return true;
        }
        IFileNode fileNode = fileNodeRepository.findByUuid(entryUuid);
        // Nodes with state 4 or higher, and UUIDs with no node, fall through to false.
        if (fileNode != null && fileNode.getState() < 4) {
            IShare share = shareRepository.findByNodeUuid(entryUuid);
            return share != null && mayReleaseFile(loggedInUser, fileNode, share);
        }
        return false;
    }

    private boolean mayReleaseFile(IUser loggedInUser, IFileNode fileNode, IShare share) {
        // The creator of the file needs only membership in the share. Anyone else needs activated
        // membership plus at least one membership in state below 40 that they created themselves.
        if (loggedInUser.getUuid().equals(fileNode.getCreatedBy())) { // user who created file to be released
            return shareRepository.isMemberOfShareByNodeUuidAndUserUuid(fileNode.getUuid(), loggedInUser.getUuid());
        } else {
            return shareRepository.isActivatedMemberOfShareByNodeUuidAndUserUuid(fileNode.getUuid(), loggedInUser.getUuid()) &&
                    share.getShareMemberships().stream().anyMatch(membership -> membership.getState() < 40 && loggedInUser.getUuid().equals(membership.getCreatedBy())); // is a membership in a state below 40 created by the logged in user
        }
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IUUIDAware.class;
    }

    @Override
    protected boolean requireLoggedInUser() {
        // Both hooks return false, so a null user or argument reaches check and is denied instead
        // of throwing.
        return false;
    }

    @Override
    protected boolean requireArgument() {
        return false;
    }
}
