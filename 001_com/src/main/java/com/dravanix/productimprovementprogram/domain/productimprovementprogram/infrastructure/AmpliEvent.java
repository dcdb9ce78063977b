/*
 * An application-level PIP event converted for Amplitude: it builds the tracking plan's event
 * (com.amplitude.ampli) whose type and properties go to the PIP server.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.ampli.Event;

public interface AmpliEvent {

    Event buildEvent();
}
