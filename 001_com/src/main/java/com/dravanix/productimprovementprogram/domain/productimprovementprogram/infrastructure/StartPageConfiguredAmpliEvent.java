/*
 * Converts the application-level start page event into the tracking plan's "Start Page
 * Configured" event. The configured start page (SECUMAILS or SECUROOMS) names the plan's enum
 * constant directly.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.amplitude.ampli.Event;
import com.amplitude.ampli.StartPageConfigured;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.StartPageConfiguredPipEvent;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class StartPageConfiguredAmpliEvent implements AmpliEvent {

    @NonNull StartPageConfigured.StartPage startPage;

    /**
     * A start page outside the plan's constants throws IllegalArgumentException.
     */
    public static StartPageConfiguredAmpliEvent from(final StartPageConfiguredPipEvent startPageConfiguredPipEvent) {
        return new StartPageConfiguredAmpliEvent(StartPageConfigured.StartPage.valueOf(startPageConfiguredPipEvent.getStartPage()));
    }

    @Override
    public Event buildEvent() {
        return StartPageConfigured.builder()
                .startPage(startPage)
                .build();
    }
}
