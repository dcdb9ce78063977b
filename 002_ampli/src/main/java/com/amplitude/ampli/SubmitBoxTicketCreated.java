/*
 * Builds the "SubmitBox Ticket Created" event by collecting four properties into a map through a
 * staged builder, then passing that map and the event name to the Event constructor. builder()
 * returns the Builder typed as the first stage. Each setter returns the next stage interface, so
 * callers must set created_by_owner, security_level, submitbox_id and submitbox_ticket_id in that
 * order before build() can be reached.
 */
package com.amplitude.ampli;

import java.util.HashMap;

/**
 * Triggered when a SubmitBox ticket is created.
 */
public class SubmitBoxTicketCreated extends Event {
    /**
     * Each constant carries the lowercase string that goes into the property map in place of the
     * constant itself, so LEVEL3 is recorded as "level3".
     */
    public enum SecurityLevel {
        LEVEL1("level1"),
        LEVEL2("level2"),
        LEVEL3("level3"),
        LEVEL4("level4");

        private final String value;

        public String getValue() {
            return value;
        }

        SecurityLevel(String value) {
            this.value = value;
        }
    }

    /**
     * Private, so instances come only from build(), after every stage has written its key into
     * builder.properties.
     */
    private SubmitBoxTicketCreated(Builder builder) {
        super("SubmitBox Ticket Created", builder.properties);
    }

    public static ICreatedByOwner builder() {
        return new Builder();
    }

    /**
     * One mutable object implements every stage. Each setter writes a key into the shared map and
     * returns this, which its return type narrows to the next stage.
     */
    public static class Builder implements ICreatedByOwner, ISecurityLevel, ISubmitboxId, ISubmitboxTicketId, IBuild {
        private final HashMap<String, Object> properties = new HashMap<>();

        private Builder() {
        }

        /**
         * <p>The type for this property is Boolean.</p>
         */
        @Override
        public ISecurityLevel createdByOwner(boolean createdByOwner) {
            properties.put("created_by_owner", createdByOwner);
            return this;
        }

        /**
         * <p>The type for this property is String. See <code>SecurityLevel</code> for enumerated values.</p>
         */
        @Override
        public ISubmitboxId securityLevel(SecurityLevel securityLevel) {
            // Stores the enum's string form rather than the enum. A null argument throws
            // NullPointerException here because getValue() is called on it.
            properties.put("security_level", securityLevel.getValue());
            return this;
        }

        /**
         * <p>The type for this property is String.</p>
         */
        @Override
        public ISubmitboxTicketId submitboxId(String submitboxId) {
            properties.put("submitbox_id", submitboxId);
            return this;
        }

        /**
         * <p>The type for this property is String.</p>
         */
        @Override
        public IBuild submitboxTicketId(String submitboxTicketId) {
            properties.put("submitbox_ticket_id", submitboxTicketId);
            return this;
        }

        /**
         * Build the event object.
         */
        @Override
        public SubmitBoxTicketCreated build() {
            return new SubmitBoxTicketCreated(this);
        }
    }

    public interface ICreatedByOwner {
        ISecurityLevel createdByOwner(boolean createdByOwner);
    }

    public interface ISecurityLevel {
        ISubmitboxId securityLevel(SecurityLevel securityLevel);
    }

    public interface ISubmitboxId {
        ISubmitboxTicketId submitboxId(String submitboxId);
    }

    public interface ISubmitboxTicketId {
        IBuild submitboxTicketId(String submitboxTicketId);
    }

    public interface IBuild {
        SubmitBoxTicketCreated build();
    }
}
