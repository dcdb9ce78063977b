/*
 * Why a SecuPass operation failed; the code is what REST answers show.
 */
package com.dravanix.e2ee.domain.secupass.model;

import com.dravanix.domain.commons.model.ErrorCode;

public interface SecuPassErrorCode extends ErrorCode {
}
