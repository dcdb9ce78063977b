/*
 * One stored global configuration value (table GLOBALPROPERTY): the property key and the value as
 * a serialized object, stored like the values in USERGROUP_PROPERTIES and USER_PROPERTIES.
 */
package com.dravanix.config.dao;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor
public class GlobalProperty {

    @Id
    @Column(nullable = false)
    private String propertyKey;

    @Column(length = 16777215)
    private Serializable propertyValue;
}
