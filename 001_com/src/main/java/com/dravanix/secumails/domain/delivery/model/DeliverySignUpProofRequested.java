package com.dravanix.secumails.domain.delivery.model;

/**
 * @param deliveryUuid uuid of the delivery the proof is requested for
 */
public record DeliverySignUpProofRequested(String deliveryUuid) {}
