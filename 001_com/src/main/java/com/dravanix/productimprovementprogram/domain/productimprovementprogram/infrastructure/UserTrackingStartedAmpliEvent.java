/*
 * Converts the start of one user's tracking into the tracking plan's "Tracking Started" event
 * with the scope "user".
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.ampli.Event;
import com.amplitude.ampli.TrackingStarted;

import lombok.Value;

@Value
public class UserTrackingStartedAmpliEvent implements AmpliEvent {

    @Override
    public Event buildEvent() {
        return TrackingStarted.builder()
                .trackingScope(TrackingStarted.TrackingScope.USER)
                .build();
    }
}
