/*
 * The subject and body of a delivery, encrypted for its readers like a file.
 */
package com.dravanix.model;

public interface IMessage extends IAccessible {

    String getSubject();

    String getBody();

    void setBody(String body);
}
