/*
 * A REST answer that carries one access descriptor.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXAccessDescriptorWrapper {
}
