/*
 * The failure side of a delivery lookup, carrying its reason.
 */
package com.dravanix.secumails.domain.delivery.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DeliveryError {
    private final DeliveryDomainErrorCode reason;
}
