/*
 * Holds the settings for the analytics client (an API key, an Amplitude instance and a Plan) in
 * private fields, with chained setters that return this and plain getters. Nothing is validated,
 * and an unset field reads back as null.
 */
package com.amplitude.ampli;

import com.amplitude.Amplitude;
import com.amplitude.Plan;

public class LoadClientOptions {
    private String apiKey;
    private Amplitude instance;
    private Plan plan;

    public LoadClientOptions setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public LoadClientOptions setInstance(Amplitude instance) {
        this.instance = instance;
        return this;
    }

    public Amplitude getInstance() {
        return this.instance;
    }

    public LoadClientOptions setPlan(Plan plan) {
        this.plan = plan;
        return this;
    }

    public Plan getPlan() {
        return this.plan;
    }
}
