/*
 * A REST answer that carries the status of a mail for the caller.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXMailStatusWrapper {
}
