/*
 * An event of the product improvement program's tracking plan, as the application raises it.
 * The PIP client turns each one into the matching event of the tracking plan before sending it.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

public interface PipEvent {
}
