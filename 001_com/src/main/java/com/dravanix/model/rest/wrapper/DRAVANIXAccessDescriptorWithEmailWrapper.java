/*
 * A REST answer that carries one access descriptor of a recipient named by email.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXAccessDescriptorWithEmailWrapper {
}
