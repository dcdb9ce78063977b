/*
 * A config type whose value is a Long, such as milliseconds, bytes or a point in time. The parser
 * reads the text form (a decimal number unless the type is given another parser), and its text
 * form is the decimal number. An optional minimum bounds the value; the empty text means no value.
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;
import java.util.function.Function;

public class LongConfigType extends BaseConfigType {

    private final Function<String, Long> parser;

    private final Long minimum;

    public LongConfigType(String typeName, Function<String, Long> parser, Long minimum) {
        super(typeName, Long.class);
        this.parser = parser;
        this.minimum = minimum;
    }

    @Override
    protected Serializable fromString(String text, IPropertyDefinition definition) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : parser.apply(trimmed);
    }

    @Override
    protected void check(Serializable value, IPropertyDefinition definition) {
        if (minimum != null && (Long) value < minimum) {
            throw invalid(definition);
        }
    }
}
