/*
 * A config type whose value is a String array, such as a list of e-mail addresses or of group
 * UUIDs. The text form is comma-separated; items are trimmed and empty items dropped. An optional
 * rule checks every item. Types whose list is edited as one text field show it in its text form.
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Predicate;

public class StringArrayConfigType extends BaseConfigType {

    private final Predicate<String> itemRule;

    private final boolean convertedExplicitlyToString;

    public StringArrayConfigType(String typeName, Predicate<String> itemRule, boolean convertedExplicitlyToString) {
        super(typeName, String[].class);
        this.itemRule = itemRule;
        this.convertedExplicitlyToString = convertedExplicitlyToString;
    }

    @Override
    protected Serializable fromString(String text, IPropertyDefinition definition) {
        return Arrays.stream(text.split(","))
                .map(String::trim)
                .filter(item -> !item.isEmpty())
                .toArray(String[]::new);
    }

    @Override
    protected String toString(Serializable value, IPropertyDefinition definition) {
        return String.join(",", (String[]) value);
    }

    @Override
    protected void check(Serializable value, IPropertyDefinition definition) {
        for (String item : (String[]) value) {
            if (item == null || !isValidItem(item)) {
                throw invalid(definition);
            }
        }
    }

    protected boolean isValidItem(String item) {
        // Rules built on parsers (MIME types) reject by throwing.
        try {
            return itemRule.test(item);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean isConvertedExplicitlyToString() {
        return convertedExplicitlyToString;
    }
}
