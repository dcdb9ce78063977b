/*
 * Turns the recipient addresses of a delivery into the user accounts that receive it.
 */
package com.dravanix.server.manager.recipient;

import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.model.IRecipient;

public interface IRecipientManager {

    /**
     * The stored user of the address (or of the external id a directory gave the account) or,
     * when there is none, a new account registered for the address.
     *
     * @throws RecipientNotFoundException when no user has the address and it is no valid email
     *                                    address to register one for
     */
    IRecipient createOrGetRecipient(String address) throws RecipientNotFoundException;
}
