/*
 * A REST command that names the e-mail address of the user it is about.
 */
package com.dravanix.model.rest;

public interface DRAVANIXAddress {

    String getAddress();
}
