/*
 * Names the argument a validation error is about, as a code string such as "regex" or
 * "password.hint". Enums of argument names implement it, so an error can say which input failed
 * without knowing the enum.
 */
package com.dravanix.domain.commons.model;

public interface ArgumentNameCode {

    String getNameCode();
}
