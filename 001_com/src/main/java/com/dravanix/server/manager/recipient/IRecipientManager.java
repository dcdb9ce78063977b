/*
 * Turns the recipient addresses of a delivery into the user accounts that receive it, and finds
 * the addresses and groups a sender may choose as recipients.
 */
package com.dravanix.server.manager.recipient;

import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.model.IRecipient;
import com.dravanix.model.IUserGroup;

import java.util.List;

public interface IRecipientManager {

    /**
     * The stored user of the address (or of the external id a directory gave the account) or,
     * when there is none, a new account registered for the address.
     *
     * @throws RecipientNotFoundException when no user has the address and it is no valid email
     *                                    address to register one for
     */
    IRecipient createOrGetRecipient(String address) throws RecipientNotFoundException;

    /**
     * The sender's address book: the addresses of the users in the groups configured for
     * recipient autocompletion that contain the pattern, at most limit of them in address order.
     * Empty while recipient autocompletion is switched off or names no group.
     */
    List<String> findRecipientAddressesBySearchPattern(String searchPattern, int limit);

    /**
     * The addresses of all users but the anonymous user whose address or username contains the
     * substring, at most limit of them in address order.
     */
    List<String> getRecipientsContainingSubstring(String substring, int limit);

    /**
     * The user groups whose name contains the substring (in any case), at most limit of them in
     * name order; the groups the system fills itself are left out.
     */
    List<IUserGroup> getUserGroupsContainingSubstring(String substring, int limit);
}
