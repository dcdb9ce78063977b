/*
 * A config type whose value is the text itself, such as a host name, a colour or an e-mail
 * address. An optional rule checks non-empty values; the empty text always passes, as it stands
 * for "not set".
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;
import java.util.function.Predicate;

public class StringConfigType extends BaseConfigType {

    private final Predicate<String> rule;

    public StringConfigType(String typeName) {
        this(typeName, text -> true);
    }

    public StringConfigType(String typeName, Predicate<String> rule) {
        super(typeName, String.class);
        this.rule = rule;
    }

    @Override
    protected Serializable fromString(String text, IPropertyDefinition definition) {
        return text;
    }

    @Override
    protected void check(Serializable value, IPropertyDefinition definition) {
        String text = (String) value;
        if (!text.isEmpty() && !satisfiesRule(text)) {
            throw invalid(definition);
        }
    }

    private boolean satisfiesRule(String text) {
        // Rules built on parsers (charset, time zone, pattern) reject by throwing.
        try {
            return rule.test(text);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
