/*
 * Why a delivery could not be handed out; the error code is what API callers receive.
 */
package com.dravanix.secumails.domain.delivery.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum DeliveryDomainErrorCode {
    DELIVERY_NOT_FOUND("delivery_not_found"),
    USER_CANT_ACCESS_DELIVERY("user_cant_access_delivery");

    private final String errorCode;
}
