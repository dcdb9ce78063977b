/*
 * Registers itself with Hibernate as a flush-entity listener and decides, whenever a User is
 * flushed, whether its session revision must be written. A changed revision is written as is when
 * SessionRevisions.claim accepts it; otherwise a random UUID is written instead. The write is a
 * raw JDBC update by id, with second-level and query cache invalidation registered to run after
 * the transaction completes. The loaded and flushed state are then set to the written value, so
 * Hibernate's own update sees that property as unchanged.
 */
package com.dravanix.server.persistence.user;

import com.dravanix.server.model.SessionRevisions;
import com.dravanix.server.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.cache.spi.TimestampsCache;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.Status;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.FlushEntityEvent;
import org.hibernate.event.spi.FlushEntityEventListener;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.springframework.stereotype.Component;

/**
 * Intercepts entity flush events to revoke the sessions of a user at the moment a changed
 * {@code sessionRevision} is flushed. The revision is written with a direct JDBC statement.
 */
@Component
@Log4j2
public class PersistSessionRevocations implements Integrator, FlushEntityEventListener {

    /**
     * Property name used both to locate the value in the state arrays and to resolve the column
     * for the JDBC update.
     */
    private static final String SESSION_REVISION = "sessionRevision";

    @Override
    public void integrate(Metadata metadata, BootstrapContext bootstrapContext,
                          SessionFactoryImplementor sessionFactory) {
        // Appends rather than replaces, so Hibernate's default flush-entity listeners still run.
        sessionFactory.getServiceRegistry().requireService(EventListenerRegistry.class)
                .appendListeners(EventType.FLUSH_ENTITY, this);
    }

    @Override
    public void disintegrate(SessionFactoryImplementor sessionFactory,
                             SessionFactoryServiceRegistry serviceRegistry) {
    }

    @Override
    public void onFlushEntity(FlushEntityEvent event) {
        final EntityEntry entry = event.getEntityEntry();
        // Only managed or read-only users are handled; other entity types and users in any other
        // status are skipped.
        if (!(event.getEntity() instanceof User user) ||
                (entry.getStatus() != Status.MANAGED && entry.getStatus() != Status.READ_ONLY)) {
            return;
        }
        // Position shared by the loaded state array and the flushed property values.
        final int revIndex = ArrayUtils.indexOf(entry.getPersister().getPropertyNames(), SESSION_REVISION);
        final Object[] loaded = entry.getLoadedState();
        final String newRevision = user.getSessionRevision();
        // Evaluated for every handled user, so claim runs even when the revision turns out
        // unchanged.
        final boolean claimed = SessionRevisions.claim(newRevision);
        if (loaded == null) {
            /*
             * No loaded state: write the revision only if it could be claimed.
             */
            if (claimed) {
                persist(event, user, newRevision);
            }
            return;
        }
        /*
         * Unchanged revision: nothing to revoke. If other properties changed, the user is evicted from
         * the second level cache after the transaction completes.
         */
        if (Objects.equals(loaded[revIndex], newRevision)) {
            // Without this, a cached copy of the user could keep stale values after the other
            // changed properties are written.
            if (event.hasDirtyProperties()) {
                evictAfterCompletion(event);
            }
            return;
        }
        // Example: loaded "a", new "b"; if "b" is claimed, "b" is written, otherwise a random UUID
        // is written and passed to adoptPersistedSessionRevision.
        final String effective = claimed ? newRevision : UUID.randomUUID().toString();
        if (!claimed) {
            /*
             * Outdated revision: the user adopts a fresh random revision, which is written instead.
             */
            user.adoptPersistedSessionRevision(effective);
            log.info("Saved user [{}] carried an outdated session revision; revoking instead", user.getUuid());
        }
        /*
         * Align the loaded state and the flushed values with the written revision.
         */
        persist(event, user, effective);
        // With loaded and flushed values equal to the written revision, the column no longer
        // counts as dirty for the regular update.
        loaded[revIndex] = effective;
        if (event.getPropertyValues() != null) {
            event.getPropertyValues()[revIndex] = effective;
        }
    }

    private void evictAfterCompletion(FlushEntityEvent event) {
        final Object id = event.getEntityEntry().getId();
        // The callback runs on completion whether or not the transaction succeeded; the success
        // flag is ignored.
        event.getSession().getActionQueue().registerCallback(
                (success, session) -> session.getFactory().getCache().evictEntityData(User.class, id));
    }

    private void persist(FlushEntityEvent event, User user, String revision) {
        final AbstractEntityPersister persister = (AbstractEntityPersister) event.getEntityEntry().getPersister();
        // Built from the persister's mapping, so the statement follows the table and column names
        // of User; only the first column of the property and of the identifier is used.
        final String sql = "update " + persister.getTableName() + " set " +
                persister.getPropertyColumnNames(SESSION_REVISION)[0] + " = ? where " +
                persister.getIdentifierColumnNames()[0] + " = ?";
        final Object id = event.getEntityEntry().getId();
        final EventSource session = event.getSession();
        /*
         * The write bypasses Hibernate, so the query cache regions of the user table are invalidated
         * around it by hand.
         */
        final TimestampsCache timestampsCache = session.getFactory().getCache().getTimestampsCache();
        final String[] propertySpaces = persister.getPropertySpaces();
        if (timestampsCache != null) {
            // Pre-invalidation before the write and invalidation in the completion callback
            // bracket the transaction, so cached query results over these tables are not reused
            // while the update is pending.
            timestampsCache.preInvalidate(propertySpaces, session);
        }
        // Runs on the session's own JDBC connection, inside the current transaction.
        session.doWork(connection -> write(connection, sql, revision, id));
        session.getActionQueue().registerCallback((success, s) -> {
            s.getFactory().getCache().evictEntityData(User.class, id);
            if (timestampsCache != null) {
                timestampsCache.invalidate(propertySpaces, s);
            }
        });
        log.info("Revoked earlier sessions of user [{}]", user.getUuid());
    }

    static void write(Connection connection, String sql, String revision, Object id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, revision);
            statement.setObject(2, id);
            // Any count other than one means the id matched no row or several; throwing here
            // aborts the flush.
            if (statement.executeUpdate() != 1) {
                throw new IllegalStateException("Session revocation did not reach user row " + id);
            }
        }
    }
}
