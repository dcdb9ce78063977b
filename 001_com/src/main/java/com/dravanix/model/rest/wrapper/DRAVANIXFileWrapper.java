/*
 * A REST answer that carries a file node.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXFileWrapper {
}
