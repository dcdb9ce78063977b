/*
 * Collects load settings (environment, a disabled flag and client options) through chained setters
 * and matching getters.
 */
package com.amplitude.ampli;

public class LoadOptions {
    private Ampli.Environment environment;
    private Boolean disabled;
    private LoadClientOptions client;

    public LoadOptions setEnvironment(Ampli.Environment environment) {
        this.environment = environment;
        return this;
    }

    public Ampli.Environment getEnvironment() {
        return this.environment;
    }

    /**
     * Takes a primitive but stores a Boolean, so getDisabled() returns null until this is called
     * and Boolean.TRUE or Boolean.FALSE afterwards.
     */
    public LoadOptions setDisabled(boolean disabled) {
        this.disabled = Boolean.valueOf(disabled);
        return this;
    }

    public Boolean getDisabled() {
        return this.disabled;
    }

    public LoadOptions setClient(LoadClientOptions options) {
        this.client = options;
        return this;
    }

    public LoadClientOptions getClient() {
        return this.client;
    }
}
