/*
 * Builds the "Tracking Stopped" event carrying one tracking_scope property. builder() returns the
 * first stage, and trackingScope() returns the build stage. The property is therefore always set
 * before build() creates the event from the builder's map.
 */
package com.amplitude.ampli;

import java.util.HashMap;

/**
 * Triggered when tracking is stopped.
 */
public class TrackingStopped extends Event {
    /**
     * A nested type distinct from TrackingStarted.TrackingScope, so a constant from one cannot be
     * passed to the other's builder, even though both map USER to "user".
     */
    public enum TrackingScope {
        USER("user"),
        ACCOUNT("account");

        private final String value;

        public String getValue() {
            return value;
        }

        TrackingScope(String value) {
            this.value = value;
        }
    }

    private TrackingStopped(Builder builder) {
        super("Tracking Stopped", builder.properties);
    }

    public static ITrackingScope builder() {
        return new Builder();
    }

    public static class Builder implements ITrackingScope, IBuild {
        private final HashMap<String, Object> properties = new HashMap<>();

        private Builder() {
        }

        /**
         * The type for this property is String. See <code>TrackingScope</code> for enumerated values.
         */
        @Override
        public IBuild trackingScope(TrackingScope trackingScope) {
            // A null scope fails with NullPointerException at getValue().
            properties.put("tracking_scope", trackingScope.getValue());
            return this;
        }

        /**
         * Build the event object.
         */
        @Override
        public TrackingStopped build() {
            return new TrackingStopped(this);
        }
    }

    public interface ITrackingScope {
        IBuild trackingScope(TrackingScope trackingScope);
    }

    public interface IBuild {
        TrackingStopped build();
    }
}
