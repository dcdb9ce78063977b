/*
 * Maintains the access descriptors (the per-user encrypted access keys) of share content: removes
 * those of a deleted file or of a deleted delivery share's message, and tells whether a user holds
 * released keys for all files of a share.
 */
package com.dravanix.server.manager.access;

import com.dravanix.model.IFileNode;
import com.dravanix.server.model.IDeliveryShare;

public interface IAccessDescriptorManager {

    void deleteAccessDescriptorsForFileNode(IFileNode fileNode);

    /**
     * Removes the descriptors of the message in the share's delivery template; a share that never
     * got a template has none.
     */
    void deleteAccessDescriptorsForMessage(IDeliveryShare deliveryShare);

    /**
     * True when the user holds a descriptor with a released key for every complete file of the
     * share, so also for a share without complete files.
     */
    boolean hasUserAccessDescriptorsForAllInShare(String userUuid, String shareUuid);
}
