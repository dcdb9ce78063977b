/*
 * A REST answer that carries a disclaimer.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXDisclaimerWrapper {
}
