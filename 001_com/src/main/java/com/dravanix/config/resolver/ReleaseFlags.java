/*
 * The release flags of the server, bound from the "dravanix." settings: every
 * dravanix.releaseFlags.* switch, and dravanix.oauth2.capabilities.enabled, which the main page
 * reads among them. getReleaseFlags answers them keyed by their full setting names, e.g.
 * "dravanix.releaseFlags.newConfigForm".
 */
package com.dravanix.config.resolver;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class ReleaseFlags {

    private static final String RELEASE_FLAGS_PREFIX = "dravanix.releaseFlags.";
    private static final String OAUTH2_CAPABILITIES_KEY = "dravanix.oauth2.capabilities.enabled";

    private final Map<String, Boolean> releaseFlags = new LinkedHashMap<>();

    @Getter
    @Setter
    private OAuth2 oauth2 = new OAuth2();

    /**
     * The flags by full setting name; a flag that is not set is absent.
     */
    public Map<String, Boolean> getReleaseFlags() {
        var flags = new LinkedHashMap<>(releaseFlags);
        if (oauth2.getCapabilities().getEnabled() != null) {
            flags.put(OAUTH2_CAPABILITIES_KEY, oauth2.getCapabilities().getEnabled());
        }
        return Collections.unmodifiableMap(flags);
    }

    /**
     * Takes the bound dravanix.releaseFlags.* switches, keyed below the prefix (as the binder
     * hands them) or by their full names (as getReleaseFlags answers them).
     */
    public void setReleaseFlags(Map<String, Boolean> flags) {
        releaseFlags.clear();
        flags.forEach((key, enabled) -> {
            if (key.equals(OAUTH2_CAPABILITIES_KEY)) {
                return;
            }
            releaseFlags.put(key.startsWith(RELEASE_FLAGS_PREFIX) ? key : RELEASE_FLAGS_PREFIX + key, enabled);
        });
    }

    /**
     * True only for a flag that is set to true; e.g. "dravanix.releaseFlags.scim.enabled".
     */
    public boolean isReleaseFlagEnabled(String key) {
        return Boolean.TRUE.equals(getReleaseFlags().get(key));
    }

    /**
     * The bound dravanix.oauth2.* settings the flags include.
     */
    @Getter
    @Setter
    public static class OAuth2 {

        private Capabilities capabilities = new Capabilities();
    }

    @Getter
    @Setter
    public static class Capabilities {

        private Boolean enabled;
    }
}
