/*
 * Liquibase chooses a SQL generator for the change log table by checking supports and taking the
 * highest priority. This generator claims only MySQL databases. It takes the statement built by
 * the parent generator and rebuilds it column by column, promoting the key columns to a named,
 * not-null primary key.
 */
package com.dravanix.database.changeset;

import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.MySQLDatabase;
import liquibase.datatype.LiquibaseDataType;
import liquibase.sqlgenerator.core.CreateDatabaseChangeLogTableGenerator;
import liquibase.statement.NotNullConstraint;
import liquibase.statement.core.CreateDatabaseChangeLogTableStatement;
import liquibase.statement.core.CreateTableStatement;

/**
 * {@link CreateDatabaseChangeLogTableGenerator} for MySQL that creates the change log table with a composite
 * primary key on "ID", "AUTHOR", "FILENAME".
 */
public class PrimaryKeyDatabaseChangeLogTableGenerator extends CreateDatabaseChangeLogTableGenerator {

    /**
     * Constraint name shared by all three key columns, so they form a single composite key.
     */
    private static final String PRIMARY_KEY_NAME = "PK_DATABASECHANGELOG";
    private static final List<String> PRIMARY_KEY_COLUMNS = List.of("ID", "AUTHOR", "FILENAME");

    @Override
    public int getPriority() {
        // A priority above the parent generator's makes Liquibase choose this generator for MySQL.
        return 5;
    }

    @Override
    public boolean supports(final CreateDatabaseChangeLogTableStatement statement, final Database database) {
        return database instanceof MySQLDatabase;
    }

    @Override
    protected CreateTableStatement getCreateTableStatement(final Database database) {
        // Starting from the parent's statement keeps the column set and types in step with
        // whatever Liquibase defines for the change log table.
        final CreateTableStatement original = super.getCreateTableStatement(database);
        // A fresh statement is needed to add primary key columns; only catalog, schema, table name
        // and tablespace are copied over, and per column only the type and the not-null flag.
        final CreateTableStatement s = new CreateTableStatement(original.getCatalogName(), original.getSchemaName(), original.getTableName());
        s.setTablespace(original.getTablespace());
        for (String column : original.getColumns()) {
            final LiquibaseDataType type = original.getColumnTypes().get(column);
            if (PRIMARY_KEY_COLUMNS.contains(column)) {
                // Key columns are always not null, whatever the parent specified for them.
                s.addPrimaryKeyColumn(column, type, null, PRIMARY_KEY_NAME, null, new NotNullConstraint());
            } else if (original.getNotNullColumns().containsKey(column)) {
                s.addColumn(column, type, new NotNullConstraint());
            } else {
                s.addColumn(column, type);
            }
        }
        return s;
    }
}
