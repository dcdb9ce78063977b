/*
 * A REST answer that carries one mail.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXMailWrapper {
}
