/*
 * The tracking plan's client. It names the environments whose Amplitude project the events go to.
 */
package com.amplitude.ampli;

public class Ampli {

    public enum Environment {
        DEVELOPMENT,
        PRODUCTION
    }
}
