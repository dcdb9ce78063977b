/*
 * A domain error as REST answers and logs show it: a short code such as "PARENT_DOES_NOT_EXIST".
 */
package com.dravanix.domain.commons.model;

public interface ErrorCode {

    String getErrorCode();
}
