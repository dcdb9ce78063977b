/*
 * The label and value pairs that a mail lists as its details, such as a date or a delivery id, in
 * the order of the map they came from (the callers pass sorted maps).
 */
package com.dravanix.notification.domain.template.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public final class DetailsMap {

    private final Map<TextField, TextField> entries;

    private DetailsMap(Map<TextField, TextField> entries) {
        this.entries = entries;
    }

    public static DetailsMap from(Map<TextField, TextField> details) {
        return new DetailsMap(Collections.unmodifiableMap(new LinkedHashMap<>(details)));
    }
}
