/*
 * A REST answer that carries a submit box, possibly with an error saying why it cannot be used.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXSubmitBoxWrapper {
}
