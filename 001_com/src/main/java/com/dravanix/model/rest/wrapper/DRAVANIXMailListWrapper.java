/*
 * A REST answer that carries a list of mails.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXMailListWrapper {
}
