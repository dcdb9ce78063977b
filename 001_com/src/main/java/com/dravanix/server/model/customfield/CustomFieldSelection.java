/*
 * A field of a secure form whose sender picks among given values.
 */
package com.dravanix.server.model.customfield;

import com.dravanix.model.ISecuFormSelectValue;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.envers.Audited;

import static jakarta.persistence.CascadeType.ALL;

@Entity
@Audited
@Getter
@Setter
public abstract class CustomFieldSelection extends SecuFormCustomField {

    private static final long serialVersionUID = 1L;

    @OneToMany(targetEntity = SecuFormSelectValue.class, fetch = FetchType.EAGER, orphanRemoval = true, cascade = ALL)
    @BatchSize(size = 20)
    private Set<ISecuFormSelectValue> selectValues = new HashSet<>();

    /**
     * Replaces the values inside the field's own set, so Hibernate keeps tracking the collection
     * and deletes the values left out; takes sets of the entity type as well as of the interface.
     * Null leaves the field without values.
     */
    public void setSelectValues(Set<? extends ISecuFormSelectValue> selectValues) {
        Set<ISecuFormSelectValue> replacement = selectValues == null ? Set.of() : new HashSet<>(selectValues);
        this.selectValues.clear();
        this.selectValues.addAll(replacement);
    }
}
