package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import lombok.Value;

/**
 * What the web client needs to send PIP events itself: whether PIP is on, and the Amplitude
 * environment, API key and server URL.
 */
@Value
public class PipConfigurationProperties {
    boolean pipEnabled;
    String amplitudeEnvironment;
    String amplitudeApiKey;
    String amplitudeUrl;
}
