/*
 * The reason of an AuthAppError. Implemented by the enums of the domain failures and of the code
 * verification failures, whose constants callers compare by reference.
 */
package com.dravanix.tfa.domain.app.model;

public interface AuthAppErrorCode {

    String name();
}
