package com.dravanix.server.security.domain.config.infrastructure;

import org.apache.logging.log4j.Logger;

/**
 * Mixed into the security configurations: logs which one is being applied as its chain is built.
 */
public interface ApplyingConfigLogger {

    default void logApplyingConfig(Logger log, String name) {
        log.info("Applying security configuration {}", name);
    }
}
