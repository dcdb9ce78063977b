/*
 * Builds the "Start Page Configured" event with a single required property. builder() returns
 * IStartPage, and only its startPage call returns the IBuild that exposes build(). An event
 * without a start page therefore cannot be built through these types.
 */
package com.amplitude.ampli;

import java.util.HashMap;

public class StartPageConfigured extends Event {
    /**
     * Unlike the other enums here, the stored strings are uppercase and equal to the constant
     * names, so SECUROOMS stays "SECUROOMS".
     */
    public enum StartPage {
        SECUMAILS("SECUMAILS"),
        SECUROOMS("SECUROOMS");

        private final String value;

        public String getValue() {
            return value;
        }

        StartPage(String value) {
            this.value = value;
        }
    }

    private StartPageConfigured(Builder builder) {
        super("Start Page Configured", builder.properties);
    }

    public static IStartPage builder() {
        return new Builder();
    }

    public static class Builder implements IStartPage, IBuild {
        private final HashMap<String, Object> properties = new HashMap<>();

        private Builder() {
        }

        @Override
        public IBuild startPage(StartPage startPage) {
            properties.put("start_page", startPage.getValue());
            return this;
        }

        @Override
        public StartPageConfigured build() {
            return new StartPageConfigured(this);
        }
    }

    public interface IStartPage {
        IBuild startPage(StartPage startPage);
    }

    public interface IBuild {
        StartPageConfigured build();
    }
}
