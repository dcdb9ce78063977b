/*
 * Sends the changes of the Percona extension through pt-osc only where the table they alter holds
 * at least the threshold of rows; smaller tables are altered directly, which is faster. The choice
 * is made per change, just before it runs, through the extension's usePercona property.
 */
package com.dravanix.database.changeset;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Statement;

import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class LiquibasePtOscRoutingListener extends AbstractChangeExecListener {

    private final long rowsCountThreshold;

    public LiquibasePtOscRoutingListener(long rowsCountThreshold) {
        this.rowsCountThreshold = rowsCountThreshold;
    }

    @Override
    public void willRun(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
        try {
            Method setUsePercona = change.getClass().getMethod("setUsePercona", Boolean.class);
            String tableName = (String) change.getClass().getMethod("getTableName").invoke(change);
            boolean usePtOsc = countRows(database, tableName) >= rowsCountThreshold;
            setUsePercona.invoke(change, usePtOsc);
            log.info("Change set {} on table {} runs {}", changeSet.getId(), tableName, usePtOsc ? "through pt-osc" : "directly");
        } catch (NoSuchMethodException _) {
            // not a change of the Percona extension: it runs as Liquibase has it
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not route change set " + changeSet.getId(), e);
        }
    }

    private static long countRows(Database database, String tableName) {
        // the table name comes from the change log, not from a user
        try (Statement statement = ((JdbcConnection) database.getConnection()).getUnderlyingConnection().createStatement();
             ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + database.escapeTableName(null, null, tableName))) {
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (Exception e) {
            throw new IllegalStateException("Could not count the rows of " + tableName, e);
        }
    }
}
