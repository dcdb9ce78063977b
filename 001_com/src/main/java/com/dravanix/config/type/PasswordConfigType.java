/*
 * The config type of passwords and other secrets. The value is plain text like a string property,
 * but the settings form never shows the stored value and the audit log records it redacted.
 */
package com.dravanix.config.type;

public class PasswordConfigType extends StringConfigType {

    public PasswordConfigType() {
        super("password");
    }
}
