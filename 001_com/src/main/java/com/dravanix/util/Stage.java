/*
 * The stages a server can run in. The stage is fixed per process; see Stages.
 */
package com.dravanix.util;

public enum Stage {
    DEVELOPMENT,
    TESTING,
    STAGING,
    PRODUCTION
}
