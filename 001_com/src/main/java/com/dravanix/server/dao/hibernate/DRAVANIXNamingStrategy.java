/*
 * Maps Hibernate's logical names to upper-case physical names, the form the schema and the native
 * queries use: entity UserGroup is table USERGROUP, attribute contentLength is column
 * CONTENTLENGTH, and the join table of User.groups is USER_USERGROUP with USER_ID and GROUPS_ID.
 */
package com.dravanix.server.dao.hibernate;

import java.util.Locale;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

public class DRAVANIXNamingStrategy extends PhysicalNamingStrategyStandardImpl {

    @Override
    public Identifier toPhysicalTableName(Identifier logicalName, JdbcEnvironment context) {
        return upperCase(logicalName);
    }

    @Override
    public Identifier toPhysicalColumnName(Identifier logicalName, JdbcEnvironment context) {
        return upperCase(logicalName);
    }

    @Override
    public Identifier toPhysicalSequenceName(Identifier logicalName, JdbcEnvironment context) {
        return upperCase(logicalName);
    }

    private static Identifier upperCase(Identifier name) {
        return name == null ? null : Identifier.toIdentifier(name.getText().toUpperCase(Locale.ROOT), name.isQuoted());
    }
}
