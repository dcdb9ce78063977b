/*
 * Gives a user access to an encrypted object: the object's key encrypted with the user's public
 * key. Without the access key the descriptor waits to be released by someone who holds it.
 */
package com.dravanix.model;

public interface IAccessDescriptor extends IEntity {

    String getUserUuid();

    String getAccessibleUuid();

    String getAccessKey();

    void setAccessKey(String accessKey);

    String getPublicKeyHash();

    String getUserEmail();

    void setUserEmail(String userEmail);
}
