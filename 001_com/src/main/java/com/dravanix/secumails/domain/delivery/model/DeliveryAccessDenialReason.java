/*
 * Enumerates why access to a delivery was refused; DeliveryAccessDeniedException carries it.
 */
package com.dravanix.secumails.domain.delivery.model;

public enum DeliveryAccessDenialReason {
    EMAIL_MISMATCH,
    SELF_REGISTRATION_NOT_ALLOWED,
    NO_OPEN_DELIVERY,
    NOT_PARTICIPANT
}
