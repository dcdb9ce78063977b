/*
 * A configuration property as LoadConfig reads it: its key, the value in effect as its type holds
 * it (an override, else the stored value, else the default), and that value's text form.
 * convert() reads the value as a boolean or as text.
 */
package com.dravanix.config.application.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class Config {

    ConfigKey key;

    Serializable value;

    /**
     * The value in its text form, as the property's type writes it; null for no value.
     */
    String text;

    public Converter convert() {
        return new Converter(this);
    }

    /**
     * Reads the value of a Config in the form the caller needs.
     */
    public static final class Converter {

        private final Config config;

        private Converter(Config config) {
            this.config = config;
        }

        /**
         * True for the boolean true or the text "true" (any case, trimmed); false for anything
         * else, no value included.
         */
        public boolean asBoolean() {
            if (config.value instanceof Boolean b) {
                return b;
            }
            return config.value instanceof String text && "true".equalsIgnoreCase(text.trim());
        }

        /**
         * The text form of the value; null for no value.
         */
        public String asString() {
            return config.text;
        }
    }
}
