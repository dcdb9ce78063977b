/*
 * Raised when an administrator sets a different start page in the system settings. It carries
 * the new start page as stored in the configuration, one of SECUMAILS or SECUROOMS.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import lombok.NonNull;
import lombok.Value;

@Value
public class StartPageConfiguredPipEvent implements PipEvent {

    @NonNull String startPage;
}
