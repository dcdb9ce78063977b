/*
 * Turns a batch of saved property changes into audit records after they are persisted. Each change
 * is sorted by property scope into one global builder or into a per-group builder keyed by group
 * UUID. Then one CONFIG_CHANGED event and one GROUP_CONFIG_CHANGED event per group are written,
 * each only when it has entries. addChange decides per property whether to redact, skip, write a
 * file marker or write old and new text. Audit failures are logged and swallowed so the save is
 * not affected.
 */
package com.dravanix.config.listener;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditChanges;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.config.audit.ConfigAuditColumn;
import com.dravanix.config.audit.ConfigAuditEventType;
import com.dravanix.config.model.IPropertyChange;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.model.PropertyDefinition;
import com.dravanix.model.IUserGroup;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor_ = {@Autowired})
@Log4j2
public class ConfigChangeAuditListener extends AbstractConfigListenerAdapter {

    /** Values whose property name hints at secrets are never written to the audit log. */
    private static final Pattern SENSITIVE_KEY =
            Pattern.compile("secret|password|passwd|token|api[._-]?key|salt|private|credential|passphrase",
                    Pattern.CASE_INSENSITIVE);

    // File contents are never written; a replaced or cleared file is recorded with one of these
    // fixed markers instead.
    private static final String FILE_UPLOADED = "new file uploaded";
    private static final String FILE_REMOVED = "file removed";

    private final Audit audit;

    @Override
    public void afterSaveValues(final Collection<IPropertyChange> propertyChanges) {
        try {
            // When recording is off, the changes are not even collected.
            if (!audit.isRecordingEnabled()) {
                return;
            }
            final AuditChanges.Builder global = AuditChanges.builder();
            // Keyed by group UUID so several changes to one group merge into a single event;
            // LinkedHashMap keeps events in the order each group was first seen.
            final Map<String, GroupChanges> groups = new LinkedHashMap<>();
            propertyChanges.forEach(change -> collect(change, global, groups));

            final AuditChanges globalAuditChanges = global.build();
            // An empty batch, or one where every change was filtered out, writes no global event.
            if (!globalAuditChanges.isEmpty()) {
                audit.record(ConfigAuditEventType.CONFIG_CHANGED,
                        AuditDetails.builder()
                                .withChanges(globalAuditChanges)
                                .build());
            }
            groups.values().forEach(group -> {
                final AuditChanges groupAuditChanges = group.changes().build();
                if (!groupAuditChanges.isEmpty()) {
                    audit.record(ConfigAuditEventType.GROUP_CONFIG_CHANGED,
                            AuditDetails.builder()
                                    .with(ConfigAuditColumn.GROUP_UUID, group.group().getUuid())
                                    .with(ConfigAuditColumn.GROUP_NAME, group.group().getName())
                                    .withChanges(groupAuditChanges)
                                    .build());
                }
            });
        } catch (final Exception e) {
            // Only the exception class name is logged, not its message.
            log.warn("Config change was not audited, will continue: {}", e.getClass().getName());
        }
    }

    // Properties whose scope is neither "group" nor "global" are ignored, as are group-scoped
    // changes whose provider is absent or not an IUserGroup.
    private static void collect(final IPropertyChange change,
                                final AuditChanges.Builder global,
                                final Map<String, GroupChanges> groups) {
        final IPropertyDefinition definition = change.getPropertyDefinition();
        if ("group".equals(definition.getScope())) {
            if (change.getPropertyProvider().orElse(null) instanceof IUserGroup group) {
                // For group-scoped properties the previous group value is preferred when present.
                final Serializable oldValue = change.getOldGroupValue() != null ? change.getOldGroupValue() : change.getOldValue();
                // The first change for a group creates its builder and fixes the IUserGroup whose
                // UUID and name go into the event.
                addChange(groups.computeIfAbsent(group.getUuid(),
                                key -> new GroupChanges(group, AuditChanges.builder())).changes(),
                        definition, oldValue, change.getNewValue());
            }
        } else if ("global".equals(definition.getScope())) {
            addChange(global, definition, change.getOldValue(), change.getNewValue());
        }
    }

    // The checks run in order: sensitive properties are always written redacted; equal values are
    // skipped; file-type values get a marker; anything else is written as old and new text.
    // Equality counts either as deep equality of the raw values or as equal display strings, so
    // values of different types that render to the same text are treated as unchanged.
    private static void addChange(final AuditChanges.Builder changes,
                                  final IPropertyDefinition definition,
                                  final @Nullable Serializable oldValue,
                                  final @Nullable Serializable newValue) {
        final String name = definition.getName();
        final String oldDisplay = asString(definition, oldValue);
        final String newDisplay = asString(definition, newValue);
        // Sensitive values are always recorded redacted, even if they did not change.
        if (isSensitive(definition)) {
            changes.withRedacted(name, oldDisplay, newDisplay);
        } else if (Objects.deepEquals(oldValue, newValue) || Objects.equals(oldDisplay, newDisplay)) {
            // untouched value - nothing to record
        } else if ("file".equals(definition.getConfigType().getTypeName())) {
            // The old side is always null; a null new value is recorded as a removal, any other
            // new value as an upload.
            changes.withString(name,
                    (String) null,
                    newValue == null ? FILE_REMOVED : FILE_UPLOADED);
        } else {
            changes.withString(name, oldDisplay, newDisplay);
        }
    }

    private static boolean isSensitive(final IPropertyDefinition definition) {
        // Any single check suffices; the name pattern uses find, so a match anywhere in the key
        // counts, e.g. "smtp.passwordRetries".
        return definition.isSecure()
                || definition.isHidden()
                || PropertyDefinition.isPasswordType(definition)
                || SENSITIVE_KEY.matcher(definition.getName()).find();
    }

    /**
     * Converts a property value to the plain string form recorded in the audit log.
     */
    private static @Nullable String asString(final IPropertyDefinition definition, final @Nullable Serializable value) {
        // Null stays null so an absent value can be compared and recorded as such; Strings skip
        // conversion.
        if (value == null) {
            return null;
        }
        if (value instanceof String s) {
            return s;
        }
        return definition.getConfigType().convertToString(value, definition);
    }

    // Pairs the group with its builder so the event can carry the group's UUID and name along with
    // the changes.
    private record GroupChanges(IUserGroup group, AuditChanges.Builder changes) {
    }
}
