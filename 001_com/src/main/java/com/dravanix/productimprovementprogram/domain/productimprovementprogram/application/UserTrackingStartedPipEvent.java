/*
 * Raised when tracking starts for one user, whose PIP is on. The PIP client sends it as the
 * tracking plan's "Tracking Started" event with the scope "user".
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import lombok.Value;

@Value
public class UserTrackingStartedPipEvent implements PipEvent {
}
