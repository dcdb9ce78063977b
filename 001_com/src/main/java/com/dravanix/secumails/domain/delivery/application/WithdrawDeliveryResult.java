/*
 * The outcome of WithdrawDeliveryService.withdraw: success or the check that stopped it.
 */
package com.dravanix.secumails.domain.delivery.application;

public sealed interface WithdrawDeliveryResult {

    record Success() implements WithdrawDeliveryResult {}

    record FeatureDisabled() implements WithdrawDeliveryResult {}

    record NotFound(String deliveryShareUuid) implements WithdrawDeliveryResult {}

    record NotOwner(String deliveryShareUuid) implements WithdrawDeliveryResult {}
}
