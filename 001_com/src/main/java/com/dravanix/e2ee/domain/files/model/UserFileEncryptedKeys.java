/*
 * The file keys of end-to-end encrypted data room files, encrypted for each user. The first
 * commit holds none of them (the data room's encryption API is not in it); the SecuPass X store
 * takes this type lazily and reads nothing of it yet.
 */
package com.dravanix.e2ee.domain.files.model;

public interface UserFileEncryptedKeys {
}
