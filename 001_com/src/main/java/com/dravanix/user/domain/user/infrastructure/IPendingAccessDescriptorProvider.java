/*
 * A source of pending access descriptors: access keys that were requested for a user and still
 * wait to be released. The aggregator asks every provider bean in ascending order of order() and
 * merges what they return.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IUser;

import java.util.List;

public interface IPendingAccessDescriptorProvider {

    /**
     * The position among the providers; lower values are asked first.
     */
    int order();

    /**
     * The pending access descriptors for the user that carry both the user uuid and the email of
     * the user they are meant for.
     */
    List<IAccessDescriptor> findPendingForUser(IUser loggedInUser);

    /**
     * All pending access descriptors for the user that carry an email, whether or not they also
     * carry a user uuid.
     */
    List<IAccessDescriptor> findPendingWithEMailForUser(IUser loggedInUser);
}
