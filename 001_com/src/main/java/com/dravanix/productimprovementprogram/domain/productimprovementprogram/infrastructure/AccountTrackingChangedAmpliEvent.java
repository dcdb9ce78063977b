/*
 * Converts the program being switched on or off for the whole account into the tracking plan's
 * "Tracking Started" or "Tracking Stopped" event with the scope "account".
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.ampli.Event;
import com.amplitude.ampli.TrackingStarted;
import com.amplitude.ampli.TrackingStopped;

import lombok.Value;

@Value
public class AccountTrackingChangedAmpliEvent implements AmpliEvent {

    boolean started;

    @Override
    public Event buildEvent() {
        return started
                ? TrackingStarted.builder().trackingScope(TrackingStarted.TrackingScope.ACCOUNT).build()
                : TrackingStopped.builder().trackingScope(TrackingStopped.TrackingScope.ACCOUNT).build();
    }
}
