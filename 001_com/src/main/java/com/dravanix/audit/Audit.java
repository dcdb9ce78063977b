/*
 * Records audit events in the AUDITEVENT table: the event's domain and type, the actor named by
 * RetrieveActor, and the details as a JSON document. Recording is switched by the audit logging
 * module (config.group.audit.logging.enabled); while it is off, nothing is recorded. Only event
 * types that some AuditEventTypeCatalog registers are recorded.
 */
package com.dravanix.audit;

import com.dravanix.audit.domain.model.AuditActor;
import com.dravanix.audit.domain.model.AuditChanges;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.audit.domain.model.AuditEventType;
import com.dravanix.audit.domain.model.AuditEventTypeCatalog;
import com.dravanix.config.GroupKey;
import com.dravanix.config.manager.IModuleConfigManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.json.JsonMapper;

@Log4j2
@Component
public class Audit {

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private static final String INSERT_EVENT = """
            INSERT INTO AUDITEVENT (UUID, CREATEDDATE, DOMAIN, EVENTTYPE, ACTORTYPE, ACTORUUID, ACTOREMAIL,
                                    ACTORADDRESS, ACTORUSERAGENT, ACTORCLIENT, IMPERSONATORUUID, ACTORPROCESS, DETAILS)
            VALUES (:uuid, :createdDate, :domain, :eventType, :actorType, :actorUuid, :actorEmail,
                    :actorAddress, :actorUserAgent, :actorClient, :impersonatorUuid, :actorProcess, :details)
            """;

    // Lengths of the free-text actor columns; longer values are cut to fit.
    private static final int MAX_ADDRESS_LENGTH = 255;
    private static final int MAX_USER_AGENT_LENGTH = 512;
    private static final int MAX_PROCESS_LENGTH = 255;

    private final IModuleConfigManager moduleConfigManager;
    private final RetrieveActor retrieveActor;
    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final TransactionTemplate ownTransaction;
    private final Set<String> registeredTypes;

    /**
     * The module manager comes lazily: the config manager, which it needs, is itself still being
     * created when it asks for its listeners, among them the config change audit.
     */
    public Audit(@Lazy IModuleConfigManager moduleConfigManager, RetrieveActor retrieveActor,
                 NamedParameterJdbcTemplate jdbcTemplate, PlatformTransactionManager transactionManager,
                 List<AuditEventTypeCatalog> catalogs) {
        this.moduleConfigManager = moduleConfigManager;
        this.retrieveActor = retrieveActor;
        this.jdbcTemplate = jdbcTemplate;
        this.ownTransaction = new TransactionTemplate(transactionManager);
        this.ownTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.registeredTypes = register(catalogs);
    }

    /**
     * Two types of one domain with the same name could not be told apart once stored, so they
     * stop the start.
     */
    private static Set<String> register(List<AuditEventTypeCatalog> catalogs) {
        var registered = new HashMap<String, AuditEventType>();
        catalogs.stream().flatMap(catalog -> catalog.types().stream()).forEach(type -> {
            var previous = registered.putIfAbsent(key(type), type);
            if (previous != null && previous != type) {
                throw new IllegalStateException("Audit event type " + key(type) + " is registered twice");
            }
        });
        log.debug("Audit event types registered: {}", registered.keySet());
        return registered.keySet().stream().collect(Collectors.toUnmodifiableSet());
    }

    public boolean isRecordingEnabled() {
        return moduleConfigManager.isModuleEnabled(GroupKey.CONFIG_GROUP_AUDIT_LOGGING);
    }

    /**
     * Records the event as part of the current transaction, if there is one, so it is gone when
     * that transaction rolls back. A failure is logged and does not reach the caller.
     */
    public void record(AuditEventType eventType, AuditDetails details) {
        try {
            recordOrThrow(eventType, details);
        } catch (RuntimeException e) {
            log.error("Audit event [{}] was not recorded", key(eventType), e);
        }
    }

    /**
     * Like record, but a failure reaches the caller, for actions that must not happen unrecorded.
     */
    public void recordOrThrow(AuditEventType eventType, AuditDetails details) {
        if (!isRecordingEnabled()) {
            return;
        }
        if (!registeredTypes.contains(key(eventType))) {
            throw new IllegalArgumentException("Audit event type " + key(eventType) + " is not registered by any catalog");
        }
        var event = event(eventType, retrieveActor.retrieve(), details);
        // Without a transaction the insert would never be committed (the pool's connections do not
        // autocommit), and a read-only one could not take it, so the event gets a transaction of
        // its own there.
        if (!TransactionSynchronizationManager.isActualTransactionActive()
                || TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            ownTransaction.executeWithoutResult(_ -> jdbcTemplate.update(INSERT_EVENT, event));
        } else {
            jdbcTemplate.update(INSERT_EVENT, event);
        }
    }

    /**
     * Records the event in a transaction of its own, so it stays even when the current transaction
     * rolls back. A failure is logged and does not reach the caller.
     */
    public void recordEvenOnRollback(AuditEventType eventType, AuditDetails details) {
        try {
            ownTransaction.executeWithoutResult(_ -> recordOrThrow(eventType, details));
        } catch (RuntimeException e) {
            log.error("Audit event [{}] was not recorded", key(eventType), e);
        }
    }

    private static MapSqlParameterSource event(AuditEventType eventType, AuditActor actor, AuditDetails details) {
        var event = new MapSqlParameterSource()
                .addValue("uuid", UUID.randomUUID().toString())
                .addValue("createdDate", System.currentTimeMillis())
                .addValue("domain", eventType.domain())
                .addValue("eventType", eventType.name())
                .addValue("details", JSON.writeValueAsString(document(details)));
        // Every actor column is set, so the ones an actor kind does not have are stored as null.
        return switch (actor) {
            case AuditActor.User user -> actorColumns(event, "USER", user.userUuid(), user.email(),
                    user.remoteAddress(), user.userAgent(), user.client(), user.impersonatorUuid(), null);
            case AuditActor.Unauthenticated caller -> actorColumns(event, "UNAUTHENTICATED", null, null,
                    caller.remoteAddress(), caller.userAgent(), caller.client(), null, null);
            case AuditActor.System process -> actorColumns(event, "SYSTEM", null, null,
                    null, null, null, null, process.process());
        };
    }

    private static MapSqlParameterSource actorColumns(MapSqlParameterSource event, String actorType,
                                                      @Nullable String uuid, @Nullable String email,
                                                      @Nullable String address, @Nullable String userAgent,
                                                      @Nullable String client, @Nullable String impersonatorUuid,
                                                      @Nullable String process) {
        return event.addValue("actorType", actorType)
                .addValue("actorUuid", uuid)
                .addValue("actorEmail", email)
                .addValue("actorAddress", cut(address, MAX_ADDRESS_LENGTH))
                .addValue("actorUserAgent", cut(userAgent, MAX_USER_AGENT_LENGTH))
                .addValue("actorClient", client)
                .addValue("impersonatorUuid", impersonatorUuid)
                .addValue("actorProcess", cut(process, MAX_PROCESS_LENGTH));
    }

    /**
     * The stored JSON: {"columns": {...}, "unavailable": [...], "changes": [{"name", "old", "new",
     * "redacted"}, ...]}.
     */
    private static Map<String, Object> document(AuditDetails details) {
        var document = new LinkedHashMap<String, Object>();
        document.put("columns", details.columns());
        document.put("unavailable", details.unavailable());
        document.put("changes", details.changes().stream().map(Audit::change).toList());
        return document;
    }

    private static Map<String, @Nullable Object> change(AuditChanges.Change change) {
        var stored = new LinkedHashMap<String, @Nullable Object>();
        stored.put("name", change.name());
        stored.put("old", change.oldValue());
        stored.put("new", change.newValue());
        stored.put("redacted", change.redacted());
        return stored;
    }

    private static String key(AuditEventType eventType) {
        return eventType.domain() + "/" + eventType.name();
    }

    private static @Nullable String cut(@Nullable String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
