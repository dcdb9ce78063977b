/*
 * Hibernate's MySQL dialect for the MariaDB the program runs against. MariaDB takes "for update"
 * but refuses MySQL 8's "for update of <alias>", so pessimistic locks are written the way
 * MariaDB's own locking support writes them; everything else stays MySQL.
 */
package com.dravanix.server.spring;

import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.lock.internal.MariaDBLockingSupport;
import org.hibernate.dialect.lock.spi.LockingSupport;
import org.hibernate.engine.jdbc.dialect.spi.DialectResolutionInfo;

public class MariaDbLockingMySQLDialect extends MySQLDialect {

    private final LockingSupport lockingSupport;

    public MariaDbLockingMySQLDialect(DialectResolutionInfo info) {
        super(info);
        lockingSupport = new MariaDBLockingSupport(getVersion());
    }

    @Override
    public LockingSupport getLockingSupport() {
        return lockingSupport;
    }

    @Override
    protected boolean supportsAliasLocks() {
        return false;
    }
}
