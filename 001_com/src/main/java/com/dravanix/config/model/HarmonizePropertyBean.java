/*
 * Ties a property to a module group: when the module is switched off, the
 * HarmonizePropertyConfigListener sets the property to the given value. Each bean of this type is
 * one such rule.
 */
package com.dravanix.config.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class HarmonizePropertyBean {

    /**
     * The module group, e.g. config.group.secupass; its switch is "<group>.enabled".
     */
    private final String group;

    private final String property;

    /**
     * The value, in the property's text form or already typed.
     */
    private final Serializable value;
}
