/*
 * Why a value of the product improvement program could not be made; the error code is what logs
 * and callers see.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.model;

import com.dravanix.domain.commons.model.ErrorCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum PipDomainErrorCode implements ErrorCode {
    USER_ID_EMPTY("user_id_empty");

    private final String errorCode;
}
