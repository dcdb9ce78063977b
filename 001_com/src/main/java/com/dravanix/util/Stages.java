/*
 * Tells the stage this process runs in. It is read once from the system property dravanix.stage,
 * or else the environment variable DRAVANIX_STAGE, and is PRODUCTION when neither names a stage.
 * It is static because logging is configured before Spring starts.
 */
package com.dravanix.util;

import java.util.Locale;

public final class Stages {

    public static final String STAGE_PROPERTY = "dravanix.stage";

    private static final Stage STAGE = readStage();

    private Stages() {
    }

    private static Stage readStage() {
        String value = System.getProperty(STAGE_PROPERTY, System.getenv("DRAVANIX_STAGE"));
        if (value == null || value.isBlank()) {
            return Stage.PRODUCTION;
        }
        try {
            return Stage.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Stage.PRODUCTION;
        }
    }

    public static boolean isStage(Stage stage) {
        return STAGE == stage;
    }

    public static boolean isTesting() {
        return isStage(Stage.TESTING);
    }

    public static boolean isStagingOrProduction() {
        return isStage(Stage.STAGING) || isStage(Stage.PRODUCTION);
    }
}
