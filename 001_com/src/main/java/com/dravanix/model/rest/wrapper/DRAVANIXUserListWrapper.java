/*
 * A REST answer that carries a list of users.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXUserListWrapper {
}
