/*
 * What an audit event records besides its type and actor: values by column (text, lists of text,
 * timestamps and rows of columns), the columns whose value could not be collected, and the
 * property changes. Built once through its builder and not changed afterwards.
 */
package com.dravanix.audit.domain.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

public final class AuditDetails {

    private static final AuditDetails NONE = new AuditDetails(Map.of(), Set.of(), List.of());

    private final Map<String, @Nullable Object> columns;
    private final Set<String> unavailable;
    private final List<AuditChanges.Change> changes;

    private AuditDetails(Map<String, @Nullable Object> columns, Set<String> unavailable, List<AuditChanges.Change> changes) {
        this.columns = Collections.unmodifiableMap(new LinkedHashMap<>(columns));
        this.unavailable = Collections.unmodifiableSet(new LinkedHashSet<>(unavailable));
        this.changes = List.copyOf(changes);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Details with nothing in them, for events whose type says it all.
     */
    public static AuditDetails none() {
        return NONE;
    }

    /**
     * The values by column name, in the order they were added. A value is a string (timestamps as
     * ISO-8601 instants in UTC), a list of strings, a list of rows (maps of column name to string),
     * or null.
     */
    public Map<String, @Nullable Object> columns() {
        return columns;
    }

    /**
     * The names of the columns whose value could not be collected.
     */
    public Set<String> unavailable() {
        return unavailable;
    }

    public List<AuditChanges.Change> changes() {
        return changes;
    }

    public static final class Builder {

        private final Map<String, @Nullable Object> columns = new LinkedHashMap<>();
        private final Set<String> unavailable = new LinkedHashSet<>();
        private final List<AuditChanges.Change> changes = new ArrayList<>();

        private Builder() {
        }

        /**
         * Sets the column's value; a later call for the same column replaces it.
         */
        public Builder with(AuditColumn column, @Nullable String value) {
            return put(column, value);
        }

        public Builder with(AuditColumn column, List<String> values) {
            return put(column, List.copyOf(values));
        }

        /**
         * Sets the column to the instant of the epoch milliseconds.
         */
        public Builder withTimestamp(AuditColumn column, long epochMillis) {
            return put(column, Instant.ofEpochMilli(epochMillis).toString());
        }

        /**
         * Sets the column to one row per item, each filled with the columns the function adds
         * for its item.
         */
        public <T> Builder withRows(AuditColumn column, Iterable<? extends T> items, BiConsumer<? super T, Builder> row) {
            var rows = new ArrayList<Map<String, @Nullable Object>>();
            for (T item : items) {
                var rowBuilder = new Builder();
                row.accept(item, rowBuilder);
                rows.add(Collections.unmodifiableMap(new LinkedHashMap<>(rowBuilder.columns)));
            }
            return put(column, Collections.unmodifiableList(rows));
        }

        /**
         * Adds the changes after any added before.
         */
        public Builder withChanges(AuditChanges auditChanges) {
            changes.addAll(auditChanges.changes());
            return this;
        }

        /**
         * Marks the column as not collected, dropping any value it got before.
         */
        public Builder unavailable(AuditColumn column) {
            columns.remove(column.name());
            unavailable.add(column.name());
            return this;
        }

        public AuditDetails build() {
            return new AuditDetails(columns, unavailable, changes);
        }

        private Builder put(AuditColumn column, @Nullable Object value) {
            unavailable.remove(column.name());
            columns.put(column.name(), value);
            return this;
        }
    }
}
