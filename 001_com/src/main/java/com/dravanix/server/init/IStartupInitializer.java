/*
 * A step that runs once while the server starts, after the beans it needs exist, such as a data
 * migration or the registration of default templates. StartupInitializerManager runs every step
 * in @Order, skipping those that are not enabled.
 */
package com.dravanix.server.init;

import java.io.IOException;

public interface IStartupInitializer {

    void init() throws IOException;

    /**
     * Whether the step runs on this start; true unless a step says otherwise.
     */
    default boolean enabled() {
        return true;
    }
}
