/*
 * An account that can be obliged to log in with a second factor.
 */
package com.dravanix.model;

public interface ITfaHolder {

    boolean isTfaObligated();
}
