/*
 * End-to-end encryption questions that can be asked about any account.
 */
package com.dravanix.service;

public interface IEncryptionService extends IService {

    /**
     * Whether the account identified by the given identifier uses end-to-end encryption.
     */
    boolean isE2eAccount(String userIdentifier);
}
