/*
 * Settings for running Liquibase changes through Percona's pt-online-schema-change (pt-osc),
 * which alters big MySQL tables without locking them. pt-osc is reached through Liquibase's
 * Percona extension, which reads its options from the system property liquibase.percona.options.
 */
package com.dravanix.database.changeset;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.sql.DataSource;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

@Log4j2
public final class LiquibasePerconaSettings {

    static final String PERCONA_CHANGE_CLASS = "liquibase.ext.percona.change.PerconaChange";
    static final String PERCONA_OPTIONS_PROPERTY = "liquibase.percona.options";
    static final String PT_OSC_COMMAND = "pt-online-schema-change";
    static final long DEFAULT_ROWS_COUNT_THRESHOLD = 1_000_000L;

    private LiquibasePerconaSettings() {
    }

    /**
     * True when the Percona extension is on the class path and the database speaks MySQL, the
     * only databases pt-osc can alter.
     */
    public static boolean apply(DataSource dataSource) {
        try {
            Class.forName(PERCONA_CHANGE_CLASS, false, LiquibasePerconaSettings.class.getClassLoader());
        } catch (ClassNotFoundException _) {
            log.debug("Liquibase Percona extension not found, changes run without pt-osc");
            return false;
        }
        try (Connection connection = dataSource.getConnection()) {
            String product = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
            return product.contains("mysql") || product.contains("mariadb");
        } catch (SQLException e) {
            log.warn("Could not determine the database product, changes run without pt-osc", e);
            return false;
        }
    }

    public static boolean isPtoscUtilizationEnabled(Environment environment) {
        return environment.getProperty("dravanix.liquibase.ptosc.enabled", Boolean.class, Boolean.FALSE);
    }

    /**
     * Fails the start when pt-osc is wanted but no pt-online-schema-change is on the PATH.
     */
    public static void requirePtOsc() {
        String path = StringUtils.defaultString(System.getenv("PATH"));
        for (String folder : path.split(java.io.File.pathSeparator)) {
            if (!folder.isEmpty() && Files.isExecutable(Path.of(folder, PT_OSC_COMMAND))) {
                return;
            }
        }
        throw new IllegalStateException(PT_OSC_COMMAND + " is required by dravanix.liquibase.ptosc.enabled but was not found on the PATH");
    }

    public static long getLiquibasePtOscRowsCountThreshold(Environment environment) {
        return environment.getProperty("dravanix.liquibase.ptosc.rowsCountThreshold", Long.class, DEFAULT_ROWS_COUNT_THRESHOLD);
    }

    public static String getLiquibasePtOscDefaultsFile(Environment environment) {
        return environment.getProperty("dravanix.liquibase.ptosc.defaultsFile");
    }

    /**
     * Hands the MySQL defaults file (credentials, socket) to pt-osc; a blank name changes nothing.
     */
    public static void usePtOscDefaultsFile(String defaultsFile) {
        if (StringUtils.isNotBlank(defaultsFile)) {
            System.setProperty(PERCONA_OPTIONS_PROPERTY, "--defaults-file=" + defaultsFile.trim());
        }
    }
}
