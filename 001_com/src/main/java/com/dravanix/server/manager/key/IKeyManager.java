/*
 * Access keys of users for accessibles (file nodes and delivery messages): finds the logged-in
 * user's descriptor for an accessible, lists the pending (keyless, releasable) descriptors of a
 * user and tells whether a user still waits for the key of an accessible.
 */
package com.dravanix.server.manager.key;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IUser;

import java.util.List;

public interface IKeyManager {

    /**
     * The accessible may be given by its own uuid or by the uuid of its delivery share; null when
     * the logged-in user holds no keyed descriptor for it.
     */
    IAccessDescriptor findAccessDescriptorForAccessibleByAccessibleUuidAndLoggedInUser(String accessibleOrDeliveryShareUuid);

    List<IAccessDescriptor> findPendingAccessDescriptorsForLoggedInUser(IUser loggedInUser);

    /**
     * Same descriptors as findPendingAccessDescriptorsForLoggedInUser, each carrying the email
     * address of the user it is meant for.
     */
    List<IAccessDescriptor> findPendingAccessDescriptorsWithEmailForLoggedInUser(IUser loggedInUser);

    boolean hasPendingAccessDescriptorForAccessibleProxyUuid(String userUuid, String accessibleProxyUuid);
}
