/*
 * Builds the "Tracking Started" event with a single tracking_scope property, using a two-stage
 * builder. builder() exposes only trackingScope(), whose return type then exposes only build(), so
 * the scope cannot be skipped. The collected map and the event name go to the Event constructor.
 */
package com.amplitude.ampli;

import java.util.HashMap;

/**
 * Triggered when tracking is started.
 */
public class TrackingStarted extends Event {
    /**
     * Values are stored as their lowercase strings, so ACCOUNT becomes "account" in the property
     * map.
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

    private TrackingStarted(Builder builder) {
        super("Tracking Started", builder.properties);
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
            // Because getValue() is called on the argument, a null scope throws
            // NullPointerException before anything is stored.
            properties.put("tracking_scope", trackingScope.getValue());
            return this;
        }

        /**
         * Build the event object.
         */
        @Override
        public TrackingStarted build() {
            return new TrackingStarted(this);
        }
    }

    public interface ITrackingScope {
        IBuild trackingScope(TrackingScope trackingScope);
    }

    public interface IBuild {
        TrackingStarted build();
    }
}
