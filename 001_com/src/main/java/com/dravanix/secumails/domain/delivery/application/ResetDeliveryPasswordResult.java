/*
 * The outcome of ResetDeliveryPasswordService.reset: success or the check that stopped it.
 */
package com.dravanix.secumails.domain.delivery.application;

/**
 * Sealed, so a switch over these results can cover every case without a default branch. The
 * refusals that concern one delivery share carry its uuid, while the feature and policy refusals
 * carry no data.
 */
public sealed interface ResetDeliveryPasswordResult {

    record Success() implements ResetDeliveryPasswordResult {}

    record FeatureDisabled() implements ResetDeliveryPasswordResult {}

    record NotFound(String deliveryShareUuid) implements ResetDeliveryPasswordResult {}

    record NotOwner(String deliveryShareUuid) implements ResetDeliveryPasswordResult {}

    record NotPasswordProtected(String deliveryShareUuid) implements ResetDeliveryPasswordResult {}

    record PasswordPolicyViolation() implements ResetDeliveryPasswordResult {}
}
