/*
 * The receiving end of a delivery or a transfer: the user a delivery or download is for, or the
 * share an upload goes into. Content for it is encrypted with the key its public key hash names.
 */
package com.dravanix.model;

public interface IRecipient extends ITransferEndpoint {

    String getPublicKeyHash();
}
