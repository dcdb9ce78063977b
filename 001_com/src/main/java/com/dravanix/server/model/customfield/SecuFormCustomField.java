/*
 * A field of a secure form. The concrete field types share one table, told apart by their class;
 * getTypeName and newByType give and take the type name the REST API uses.
 */
package com.dravanix.server.model.customfield;

import com.dravanix.model.ISecuFormCustomField;
import com.dravanix.server.model.BaseEntity;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.envers.Audited;

@Entity
@Audited
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "fieldType")
@Getter
@Setter
public abstract class SecuFormCustomField extends BaseEntity implements ISecuFormCustomField {

    private static final long serialVersionUID = 1L;

    private String name;

    @Column(length = 4096)
    private String hint;

    private int numeration;

    private int processPagePosition;

    private boolean required;

    /**
     * The name the REST API gives the field's type: the simple class name, e.g.
     * CustomFieldRecipients.
     */
    public String getTypeName() {
        return getType().getSimpleName();
    }

    /**
     * A new, unsaved field of the type named as getTypeName names it; empty for a name that is no
     * field type.
     */
    public static Optional<SecuFormCustomField> newByType(String type) {
        if (CustomFieldRecipients.class.getSimpleName().equals(type)) {
            return Optional.of(new CustomFieldRecipients());
        }
        if (CustomFieldTextfield.class.getSimpleName().equals(type)) {
            return Optional.of(new CustomFieldTextfield());
        }
        if (CustomFieldFile.class.getSimpleName().equals(type)) {
            return Optional.of(new CustomFieldFile());
        }
        return Optional.empty();
    }
}
