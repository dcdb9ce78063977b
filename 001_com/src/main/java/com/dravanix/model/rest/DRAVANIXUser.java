/*
 * A user as the REST API takes it in: the account fields an administrator may set when creating
 * or updating a user, the address a password reset is requested for, and, on creation, the
 * initial password.
 */
package com.dravanix.model.rest;

public interface DRAVANIXUser {

    String getUsername();

    String getEmail();

    String getFirstName();

    String getLastName();

    String getPhone();

    String getCompany();

    String getPosition();

    String getLanguage();

    String getSignature();

    /**
     * The initial password of a new user; null when none was given.
     */
    String getPassword();
}
