/*
 * The property changes an audit event records, each with its name and its value before and after.
 * The builder leaves out values that did not change, so an event whose changes are empty has
 * nothing to say. Redacted changes keep secrets out of the record: they only tell that a value was
 * set or changed, never the value itself.
 */
package com.dravanix.audit.domain.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

public final class AuditChanges {

    /**
     * Stands in for a secret value that was present.
     */
    static final String REDACTED = "[REDACTED]";

    private final List<Change> changes;

    private AuditChanges(List<Change> changes) {
        this.changes = List.copyOf(changes);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /**
     * The changes in the order they were added.
     */
    public List<Change> changes() {
        return changes;
    }

    /**
     * One changed property. The values are strings, or sorted lists of strings for sets; redacted
     * changes hold the REDACTED marker (or null for an absent value) in place of their values.
     */
    public record Change(String name, @Nullable Object oldValue, @Nullable Object newValue, boolean redacted) {
    }

    public static final class Builder {

        private final List<Change> changes = new ArrayList<>();

        private Builder() {
        }

        /**
         * Adds the change unless both values are equal; null stands for an absent value.
         */
        public Builder withString(String name, @Nullable String oldValue, @Nullable String newValue) {
            if (!Objects.equals(oldValue, newValue)) {
                changes.add(new Change(name, oldValue, newValue, false));
            }
            return this;
        }

        /**
         * Adds the change unless both collections hold the same elements, whatever their order or
         * repetitions; both sides are recorded sorted and without repetitions.
         */
        public Builder withSet(String name, List<String> oldValues, List<String> newValues) {
            var oldSet = new TreeSet<>(oldValues);
            var newSet = new TreeSet<>(newValues);
            if (!oldSet.equals(newSet)) {
                changes.add(new Change(name, List.copyOf(oldSet), List.copyOf(newSet), false));
            }
            return this;
        }

        /**
         * Adds a redacted change whatever the values are: each side only tells whether a value was
         * present.
         */
        public Builder withRedacted(String name, @Nullable String oldValue, @Nullable String newValue) {
            changes.add(new Change(name, oldValue == null ? null : REDACTED, newValue == null ? null : REDACTED, true));
            return this;
        }

        /**
         * Adds a redacted change of a value whose sides are not known, such as a new password.
         */
        public Builder withRedacted(String name) {
            changes.add(new Change(name, null, null, true));
            return this;
        }

        public AuditChanges build() {
            return new AuditChanges(changes);
        }
    }
}
