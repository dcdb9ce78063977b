/*
 * Raised when an administrator switches the product improvement program on or off for the whole
 * account. The PIP client sends it as the tracking plan's "Tracking Started" or "Tracking Stopped"
 * event with the scope "account".
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import lombok.Value;

@Value
public class AccountTrackingChangedPipEvent implements PipEvent {

    boolean started;
}
