/*
 * JPA converter that stores an Instant as epoch milliseconds in a numeric column. Applied per
 * attribute through @Convert; null stays null both ways. Sub-millisecond precision is dropped.
 */
package com.dravanix.domain.commons.infrastructure;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.time.Instant;

@Converter
public class InstantToEpochMilliConverter implements AttributeConverter<Instant, Long> {

    @Override
    public Long convertToDatabaseColumn(Instant attribute) {
        return attribute == null ? null : attribute.toEpochMilli();
    }

    @Override
    public Instant convertToEntityAttribute(Long dbData) {
        return dbData == null ? null : Instant.ofEpochMilli(dbData);
    }
}
