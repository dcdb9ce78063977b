/*
 * Locates the server's home folder, which holds the logs and the config folder. It is the system
 * property dravanix.home, or else the environment variable DRAVANIX_HOME, or else the folder
 * .dravanix in the user's home.
 */
package com.dravanix.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class HomeFolderUtil {

    public static final String HOME_PROPERTY = "dravanix.home";
    private static final String CONFIG_SUB_PATH = "config";

    private static final HomeFolderUtil INSTANCE = new HomeFolderUtil();

    private HomeFolderUtil() {
    }

    public static HomeFolderUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Read on each call, so a home set after start-up is seen.
     */
    public Path getHomeFolder() {
        String home = System.getProperty(HOME_PROPERTY, System.getenv("DRAVANIX_HOME"));
        if (home == null || home.isBlank()) {
            return Path.of(System.getProperty("user.home"), ".dravanix").toAbsolutePath();
        }
        return Path.of(home.trim()).toAbsolutePath();
    }

    /**
     * Created when absent, as Spring requires the config locations it is given to exist.
     */
    public Path getConfigHomeFolder() {
        try {
            return Files.createDirectories(getHomeFolder().resolve(CONFIG_SUB_PATH));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the config folder in " + getHomeFolder(), e);
        }
    }
}
